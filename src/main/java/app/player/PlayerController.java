/*
 * Extends the platform media controller so that the action bar and registered overlay views follow
 * its visibility: show reveals the bar for a five-second window, and hide hides the bar and sets
 * every overlay to GONE.
 */
package app.player;

import android.content.Context;
import android.view.View;
import android.widget.MediaController;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;

public class PlayerController extends MediaController implements PlayerControls {

    public ActionBar actionBar;
    public ArrayList<View> overlayViews = new ArrayList<View>();

    public PlayerController(Context context) {
        super(context);
    }

    @Override
    public void hide() {
        super.hide();
        if(actionBar != null) actionBar.hide();

        for(View view : overlayViews){
            view.setVisibility(View.GONE);
        }
        // Overlays are forgotten after each hide, so callers must add them again before the next
        // hide is to affect them.
        overlayViews.clear();
    }

    public void setSupportActionBar(ActionBar actionBar) {
        this.actionBar = actionBar;

        // Matches the newly attached bar to the controller's current visibility; a null argument
        // throws here.
        if(this.isShowing()) {
            actionBar.show();
        } else {
            actionBar.hide();
        }
    }

    @Override
    public void show() {
        super.show(5000); // 5 seconds

        if(actionBar != null) actionBar.show();
    }
}

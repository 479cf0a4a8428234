/*
 * Requests focus for the player's info layout only when it turns visible, keeping the last
 * visibility it saw in the layout's tag.
 */
package app.ui;

import android.view.View;
import android.view.ViewTreeObserver;

import com.lorsano.Player2Activity;

public class Player2LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final Player2Activity activity;

    public Player2LayoutListener(Player2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        int visibility = activity.infoLayout.getVisibility();
        // The tag must already hold an Integer for this cast. For example, going from GONE to
        // VISIBLE updates the tag and requests focus once, and later passes where both are VISIBLE
        // do nothing.
        if ((int) activity.infoLayout.getTag() != visibility) {
            activity.infoLayout.setTag(activity.infoLayout.getVisibility());
            if (activity.infoLayout.getVisibility() == View.VISIBLE) {
                activity.infoLayout.requestFocus();
            }
        }
    }
}

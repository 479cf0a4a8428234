/*
 * Holds the menu screen in immersive fullscreen by hiding the system bars again each time the
 * system shows them.
 */
package app.ui;

import android.view.View;

import com.lorsano.MenuActivity;

public class MenuSystemUiListener implements View.OnSystemUiVisibilityChangeListener {

    public final View decorView;

    public MenuSystemUiListener(MenuActivity activity, View decorView) {
        this.decorView = decorView;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // A cleared FULLSCREEN bit means the bars were revealed; reapplying the whole flag set
        // hides them again, and IMMERSIVE_STICKY makes a later swipe show them only briefly.
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
            decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }
}

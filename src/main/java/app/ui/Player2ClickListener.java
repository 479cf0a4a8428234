/*
 * Forwards any click on the view it is attached to into Player2Activity.showInfoOf, for the
 * activity it was built with.
 */
package app.ui;

import android.view.View;

import com.lorsano.Player2Activity;

public class Player2ClickListener implements View.OnClickListener {

    public final Player2Activity activity;

    public Player2ClickListener(Player2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Player2Activity.showInfoOf(activity);
    }
}

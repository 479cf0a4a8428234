/*
 * Lists media-controller operations that MediaController already provides, so PlayerController
 * satisfies this interface by inheritance alone.
 */
package app.player;

import android.view.View;
import android.widget.MediaController;

public interface PlayerControls {
    void setMediaPlayer(MediaController.MediaPlayerControl player);
    void setAnchorView(View view);
    void show();
    void show(int timeout);
    void hide();
    boolean isShowing();
    void setEnabled(boolean enabled);
}

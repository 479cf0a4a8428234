/*
 * Abstracts a view that shows video: callers size, rotate and set its aspect ratio, and registered
 * callbacks hear when the surface is created, updated or resized, each getting an opaque Handle.
 */
package app.player;

import android.view.View;

public interface VideoSurface {
    View getView();
    boolean isReady();
    void setVideoSize(int width, int height);
    void setSurfaceSize(int width, int height);
    void setAspectRatio(int ratio);
    void addCallback(Callback cb);
    void removeCallback(Callback cb);
    void setVideoRotation(int angle);

    public interface Callback {
        void onSurfaceCreated(Handle hnd);
        void onSurfaceUpdated(Handle hnd, int fmt, int w, int h);
        void onSurfaceChanged(Handle hnd, int w, int h);
    }

    public interface Handle {
    }
}

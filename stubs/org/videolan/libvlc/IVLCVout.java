/*
 * Stand-in for libVLC's video output interface. Nothing is drawn.
 */
package org.videolan.libvlc;

import android.view.TextureView;

/**
 * Fewer methods than libVLC's IVLCVout, which also has setVideoSurface.
 */
public interface IVLCVout {
    interface Callback {
        void onNewLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);

        void onSurfacesCreated(IVLCVout vout);

        void onSurfacesDestroyed(IVLCVout vout);
    }

    void setVideoView(TextureView view);

    void addCallback(Callback callback);

    void removeCallback(Callback callback);

    void attachViews();

    void detachViews();

    boolean areViewsAttached();
}

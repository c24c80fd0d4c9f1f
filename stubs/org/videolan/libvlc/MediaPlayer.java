/*
 * Stand-in for libVLC's MediaPlayer. It renders nothing, but reports what really happens to the
 * stream, on the main thread: Vout and Playing once the media's host accepts a TCP connection on
 * its port (554 when the URI names none), EncounteredError when it does not, EndReached when the
 * other side closes that connection.
 */
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class MediaPlayer {
    public static class Event {
        public static final int Playing = 260;
        public static final int EndReached = 265;
        public static final int EncounteredError = 266;
        public static final int Vout = 274;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Vout mVout = new Vout();
    private EventListener mListener;
    private Media mMedia;
    private volatile Socket mSocket;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        mListener = listener;
    }

    public IVLCVout getVLCVout() {
        return mVout;
    }

    public void setMedia(Media media) {
        mMedia = media;
    }

    public void play() {
        final Uri uri = mMedia.uri;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 554 : uri.getPort()), 3000);
                } catch (IOException e) {
                    post(Event.EncounteredError);
                    return;
                }
                mSocket = socket;
                post(Event.Vout);
                post(Event.Playing);
                try {
                    InputStream in = socket.getInputStream();
                    while (in.read() >= 0) {
                    }
                } catch (IOException e) {
                    // closed by stop() or release()
                }
                if (mSocket == socket) {
                    mSocket = null;
                    post(Event.EndReached);
                }
            }
        }, "MediaPlayer").start();
    }

    /**
     * Posts no event, unlike libVLC, which reports Stopped; clearing mSocket before closing also
     * keeps the reader thread started by play() from posting EndReached.
     */
    public void stop() {
        Socket socket = mSocket;
        mSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    public void release() {
        stop();
        mListener = null;
    }

    private void post(final int type) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                EventListener listener = mListener;
                if (listener != null) {
                    listener.onEvent(new Event(type));
                }
            }
        });
    }

    private static class Vout implements IVLCVout {
        private TextureView mView;
        private boolean mAttached;

        @Override
        public void setVideoView(TextureView view) {
            mView = view;
        }

        /**
         * Callbacks are dropped, so onSurfacesCreated never arrives, unlike libVLC, which calls
         * the callbacks it holds once views attach.
         */
        @Override
        public void addCallback(Callback callback) {
        }

        @Override
        public void removeCallback(Callback callback) {
        }

        @Override
        public void attachViews() {
            mAttached = mView != null;
        }

        @Override
        public void detachViews() {
            mAttached = false;
        }

        @Override
        public boolean areViewsAttached() {
            return mAttached;
        }
    }
}

/*
 * Base for screens that play a stream through a decoder on its own thread, which draws into a
 * DrawSurfaceView. A subclass supplies the layout, stream format and callbacks, then calls
 * initPlayer with a URL. The VideoRunnable posts status messages to mInternalHandler, which turns
 * them into the abstract onPlayer callbacks on the main thread. The runnable and thread fields are
 * replaced on each initPlayer call and are shared by pause, resume, the stop methods and the time
 * getters, so pause, resume and the getters need initPlayer to have run first.
 */
package com.jaltato.dashcam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.common.VideoRunnable;
import com.jaltato.dashcam.common.dialog.FullProgressDialog;
import com.jaltato.dashcam.common.widget.DrawSurfaceView;
import com.jaltato.dashcam.util.Logger;

public abstract class FFmpegBaseActivity extends BaseActivity {
    /**
     * This field is not static, so the tag is the simple name of the runtime subclass.
     */
    protected final String TAG = getClass().getSimpleName();

    private static final int MSG_SHOW_PROGRESS = 0x10;

    private FullProgressDialog mProgressDialog = null;
    private VideoRunnable mVideoRunnable = null;
    private Thread mDecoderThread = null;

    protected DrawSurfaceView mDrawSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView; calling it after the content is
        // added raises an error on Android.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutResourceId());
        // The subclass layout must contain a DrawSurfaceView with id ffmpeg_video, otherwise the
        // gesture listener call below fails.
        mDrawSurfaceView = (DrawSurfaceView) findViewById(R.id.ffmpeg_video);

        mProgressDialog = new FullProgressDialog(this);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mDrawSurfaceView.setOnGestureListener(
                new DrawSurfaceView.IGestureListener() {
                    @Override
                    public void onSingleTap() {
                        // The subclass's boolean result is not used here.
                        FFmpegBaseActivity.this.onSingleTap();
                    }
                }
        );
    }

    protected void pause() {
        mVideoRunnable.pause();
    }

    protected void resume() {
        mVideoRunnable.resume();
    }

    protected void initPlayer(String url) {
        Logger.d(TAG, "VIDEO URL : " + url);

        // A decoder thread still running from an earlier call is interrupted before the fields are
        // replaced with a new runnable and thread.
        if ( mDecoderThread != null && mDecoderThread.isAlive() ) {
            mDecoderThread.interrupt();
        }
        mDrawSurfaceView.resetImageIndex();

        // Every setting is applied before the thread starts. Channel 1 is fixed, while the thread
        // count and audio flag come from the overridable hooks at the end of the class.
        mVideoRunnable = new VideoRunnable();
        mVideoRunnable.setVideoView(mDrawSurfaceView);
        mVideoRunnable.setStreamFormat(getStreamFormat());
        mVideoRunnable.setStreamUrl(url);
        mVideoRunnable.setEventHandler(mInternalHandler);
        mVideoRunnable.setMaxThread(getMaxThreadCount());
        mVideoRunnable.setAudioPlay(isAudioEnabled());
        mVideoRunnable.setChannelID(1);

        mDecoderThread = new Thread(mVideoRunnable);
        mDecoderThread.start();
        Logger.d(TAG, "Decoder thread started");
    }

    /**
     * Returns the positions the runnable last stored; both getters need mVideoRunnable, which
     * initPlayer sets.
     */
    protected int getCurrentTimeMsec() {
        return mVideoRunnable.currentMsec;
    }

    protected int getDurationMsec() {
        return mVideoRunnable.durationMsec;
    }

    protected void showProgress(boolean isShown) {
        // The request goes through the handler so that any thread, including the decoder, can show
        // or hide the dialog, which has to happen on the main thread.
        Message.obtain(mInternalHandler, MSG_SHOW_PROGRESS, isShown ).sendToTarget();
    }

    protected boolean isSurfaceAvailable() {
        return mDrawSurfaceView.isSurfaceInit();
    }

    /**
     * Asks the runnable to stop and drops the thread reference, so isPlaying and another
     * stopDecoder call see no decoder. mVideoRunnable stays set, so the time getters still return
     * its last values.
     */
    protected void stopDecoder() {
        if ( mDecoderThread != null && mDecoderThread.isAlive() ) {
            if ( mVideoRunnable != null )
                mVideoRunnable.stop();
            mDecoderThread = null;
            System.gc();
            Logger.d(TAG, "Decoder thread interrupt requested");
        }
    }

    /**
     * Unlike stopDecoder, this keeps the thread reference, so isPlaying can stay true until the
     * thread actually exits.
     */
    protected void stopStreaming() {
        if ( mDecoderThread != null && mDecoderThread.isAlive() ) {
            mVideoRunnable.stop();
        }
    }

    protected boolean isPlaying() {
        // True only while the decoder thread is alive and not paused.
        return mDecoderThread != null && mDecoderThread.isAlive() && !mVideoRunnable.isPaused();
    }

    // Events posted by the decoder thread
    private Handler mInternalHandler = new Handler() {
        // arg1 and arg2 mean different things per message: current and total milliseconds for a
        // time update, width and height for the first frame, and a status code in arg1 for a
        // failure.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case VideoRunnable.STREAM_SUCCESS:
                    Logger.d(TAG, "STREAM_SUCCESS");
                    onPlayerPrepared();
                    break;
                case VideoRunnable.STREAM_START:
                    Logger.d(TAG, "STREAM_START");
                    onPlayerStart();
                    break;
                case VideoRunnable.STREAM_TIME_UPDATED:
                    final int current = msg.arg1;
                    final int total = msg.arg2;

                    onPlayerTimeUpdated(current, total);
                    break;
                case VideoRunnable.STREAM_END:
                    onPlayerEnd();
                    break;
                case VideoRunnable.STREAM_FIRST_FRAME_DRAWED:
                    final int width = msg.arg1;
                    final int height = msg.arg2;
                    onFirstFrameDrawed(width, height);
                    break;
                case VideoRunnable.STREAM_FAIL:
                    final int statusCode = msg.arg1;
                    Logger.d(TAG, "STREAM_FAIL = " + statusCode);
                    onPlayerError(statusCode);
                    break;
                case MSG_SHOW_PROGRESS:
                    // obj is the boolean that showProgress boxed.
                    final boolean isShown = (boolean) msg.obj;
                    if (null != mProgressDialog) {
                        if (isShown) {
                            mProgressDialog.show();
                        } else {
                            mProgressDialog.dismiss();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    protected abstract String getStreamFormat();
    protected abstract float getScreenRatio();
    protected abstract int getLayoutResourceId();
    protected abstract void onPlayerTimeUpdated(int currentMsec, int totalMsec);
    protected abstract void onPlayerPrepared();
    protected abstract void onFirstFrameDrawed(int imgWidth, int imgHeight);
    protected abstract void onPlayerError(int statusCode);
    protected abstract void onPlayerStart();
    protected abstract void onPlayerEnd();
    protected abstract boolean onSingleTap();

    /**
     * Default hooks: one decoder thread and audio on; subclasses override them to change either.
     */
    protected int getMaxThreadCount() {
        return 1;
    }

    protected boolean shouldRegisterAsListener() {
        return true;
    }

    protected boolean isAudioEnabled() {
        return true;
    }
}

/*
 * Shows the dashcam's live video by playing the device's stream URL through LibVLC on a
 * TextureView, with status readings, front/rear switching, an audio-record toggle and lane
 * guideline overlays laid on top. onResume and the TextureView's surface callback call
 * startLiveView, which asks AmbaConnection for live mode and, 1 s after the reply, creates the
 * player and enters WAIT_FOR_VIDEO. The player's Playing event moves to STREAMING and starts a
 * once-per-second status poll, whose replies fill the info panel. Back during streaming goes
 * through stopLiveView, which leaves live mode, releases the player and then finishes. mCurrState
 * gates most handlers, and the camera callbacks, the player listener and a mobile-network timer
 * all read it or post work back to the UI thread through mHandler.
 */
package com.jaltato.dashcam.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.amba.core.AmbaRemoteStatus;
import com.jaltato.dashcam.amba.core.AmbaSetting;
import com.jaltato.dashcam.amba.protocol.AmbaLiveStatusListener;
import com.jaltato.dashcam.amba.protocol.AmbaResultListener;
import com.jaltato.dashcam.amba.protocol.Enums;
import com.jaltato.dashcam.common.RuntimeEnv;
import com.jaltato.dashcam.common.Util;
import com.jaltato.dashcam.common.dialog.DialogBase;
import com.jaltato.dashcam.common.dialog.FullProgressDialog;
import com.jaltato.dashcam.common.dialog.MessageDialog;
import com.jaltato.dashcam.model.function.ModelFunction;
import com.jaltato.dashcam.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Implements the surface listener to learn when the TextureView can take video, and
 * IVLCVout.Callback so createPlayer can register itself on the player's video output.
 */
public class LiveviewActivity extends BaseActivity implements TextureView.SurfaceTextureListener, IVLCVout.Callback
{
    /**
     * Set as the result only when the device sends a Timeout notification; onCreate sets RESULT_OK
     * first.
     */
    public static final int RESULT_CODE_TIMEOUT = 100;
    private final String TAG = LiveviewActivity.class.getSimpleName();
    /**
     * Transitions made in this class: INITIALIZING at start, WAIT_FOR_VIDEO once a player is
     * created, STREAMING on the player's Playing event, SWITCHING while a camera change is
     * pending, FINALIZING and then STOPPED around stopLiveView, FINISHED in onPause, and ERROR on
     * a player error.
     */
    private enum State
    {
        INITIALIZING,
        WAIT_FOR_VIDEO,
        STREAMING,
        SWITCHING,

        FINALIZING,
        STOPPED,
        FINISHED,

        ERROR,
    }

    /**
     * Codes for mHandler.handleMessage; a code without a case in its switch is consumed with no
     * effect.
     */
    private static final int MSG_LIVE_INFO_UPDATED = 1;
    private static final int MSG_REQUEST_LIVE_INFO = 2;
    private static final int MSG_EVERY_SECOND_TICK = 3;
    private static final int MSG_REARVIEW_ENABLED  = 4;
    private static final int MSG_STOP_DECODER = 5;
    private static final int MSG_NO_RESP_DIALOG = 6;
    private static final int MSG_DISCONNECTED_DIALOG = 7;
    private static final int MSG_REARCAM_DISCONNECTED = 8;

    /**
     * Taken with getCopy() in onCreate and read for the product name, audio and FCWS/LDWS flags;
     * toggleVoiceRecording writes the connection's getSetting() instead, not this field.
     */
    private AmbaSetting mSetting;
    /**
     * Reread from the connection's cache after startLiveMode and switchCamera reply; supplies
     * liveViewUrl, front and channelCount.
     */
    private AmbaRemoteStatus.Device mDevice;
    /**
     * Latest reply from getLiveStatus; stays null until the first poll answers.
     */
    private AmbaRemoteStatus.LiveView mLiveStatus;

    private LibVLC libvlc;
    private TextureView mTextureView;

    /**
     * mbCanShowGuideline says whether guidelines are allowed for the current camera and settings;
     * mbShowsGuideline is the user's toggle. onSurfaceTextureAvailable shows the lines only when
     * both are true.
     */
    private boolean mbCanShowGuideline = true;
    private boolean mbShowsGuideline = true;
    private Button mBtnBack;
    private Button mBtnAudio;
    private Button mBtnGuide;
    private Button mBtnSwitch;
    private RelativeLayout mLeftControls;
    /**
     * Width from the panel's layout params, read at the end of onCreate; showControls slides the
     * panel left by this amount to hide it.
     */
    private int mLeftControlWidth = -1;
    private RelativeLayout mInfoLayout;

    private boolean mbShowControls = true;
    private State mCurrState = State.INITIALIZING;

    private MediaPlayer mMediaPlayer = null;

    private ImageView mGpsState;
    private TextView mSpeed;
    private TextView mVoltage;
    private TextView mDate;
    private TextView mTime;
    private FullProgressDialog mProgressDialog = null;

    private View mRowLdwsLine;
    private View mColumnLdwsLine;
    private RelativeLayout mTopLdwsText;
    private RelativeLayout mBottomLdwsText;

    /**
     * isVideoOut is set by the player's Vout event and read by the mobile-timeout TimerTask on the
     * timer thread; timerCount counts that task's runs without video.
     */
    private boolean isVideoOut = false;
    private int timerCount = 0;
    private Timer mTimer = null;

    /**
     * Last surface size passed to setSize; releasePlayer resets both to 0.
     */
    private int mVideoWidth;
    private int mVideoHeight;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.layout_liveview_ffmpeg);
        mProgressDialog = new FullProgressDialog(this);
        mProgressDialog.setCanceledOnTouchOutside(false);

        // On a mobile connection, an error popup follows if no video output appears within about
        // 11 s (see scheduleMobileConnectedTimeout).
        if (Util.isMobileConnected(LiveviewActivity.this)) {
            scheduleMobileConnectedTimeout();
        }

        AmbaConnection connection = AmbaConnection.getInstance();
        mSetting = connection.getSetting().getCopy();
        mDevice = connection.getCachedDeviceStatus();

        mTextureView = (TextureView) findViewById(R.id.liveview_textureview);

        mRowLdwsLine = findViewById(R.id.ldws_bonnet_line);
        mColumnLdwsLine = findViewById(R.id.ldws_bonnetcenter_line);
        mTopLdwsText = (RelativeLayout) findViewById(R.id.ldws_bonnet_center_text);
        mBottomLdwsText = (RelativeLayout) findViewById(R.id.ldws_bonnet_end_text);

        mLeftControls = (RelativeLayout) findViewById(R.id.vg_liveview_controls);
        mBtnBack = (Button) findViewById(R.id.btn_liveview_back);
        mBtnAudio = (Button) findViewById(R.id.btn_liveview_audio);
        mBtnSwitch = (Button) findViewById(R.id.btn_switch_front_rear);
        mBtnGuide = (Button) findViewById(R.id.btn_switch_guideline);

        mInfoLayout = (RelativeLayout) findViewById(R.id.vg_live_info);
        mGpsState = (ImageView) findViewById(R.id.iv_live_gps_state);
        mSpeed = (TextView) findViewById(R.id.tv_live_speed);
        mVoltage = (TextView) findViewById(R.id.tv_live_voltage);
        mDate = (TextView) findViewById(R.id.tv_live_date);
        mTime = (TextView) findViewById(R.id.tv_live_time);

        mTextureView.setKeepScreenOn(true);
        mTextureView.setSurfaceTextureListener(this);
        mTextureView.setOnTouchListener(mTouchListener);

        mBtnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });

        // Buttons hidden by showControls are only faded to alpha 0 and still get clicks, so while
        // controls are hidden a tap here just brings them back.
        mBtnSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (mbShowControls)
                {
                    if (mCurrState == State.STREAMING)
                        switchCamera(false);
                }
                else
                {
                    // Only one touch needed to re-show controls
                    onSingleTap();
                }
                Util.updateUIEvent();
            }
        });

        // This runs before mLeftControlWidth is read below; since mbShowControls starts true,
        // showControls targets x = 0 and does not use the width yet.
        updateFrontRearButtonState();

        mBtnGuide.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // If controls are shown but guidelines are not allowed, the tap falls through to
                // onSingleTap and hides the controls.
                if (mbShowControls && mbCanShowGuideline)
                {
                    mbShowsGuideline = !mbShowsGuideline;
                    // Rerun so the guide button's alpha matches the current flags.
                    showControls();
                    if (mbShowsGuideline) {
                        setLDWSline(true);
                    } else {
                        setLDWSline(false);
                    }
                }
                else
                {
                    // Only one touch needed to re-show controls
                    onSingleTap();
                }
                Util.updateUIEvent();
            }
        });

        mBtnAudio.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Counted as UI activity before the state check, so taps outside STREAMING still
                // register.
                Util.updateUIEvent();
                if (mCurrState != State.STREAMING)
                    return;

                toggleVoiceRecording();
            }
        });
        // A stored value of 1 means recording is on; any other value shows the off image.
        setAudioRecButton(mSetting.get_audio_record() == 1);


        Logger.d(TAG, "::::: product name >>> " + mSetting.get_product_name());
        // For this one product name the audio button is removed from the layout.
        if (mSetting.get_product_name().equals("FA700"))
        {
            mBtnAudio.setVisibility(View.GONE);
        }

        Typeface typeface = RuntimeEnv.getInstance(this).getTypeface();
        Util.applyTypefaceRecursive((ViewGroup) getWindow().getDecorView().getRootView(), typeface);
        // Read here because the value comes from the inflated layout's params.
        mLeftControlWidth = mLeftControls.getLayoutParams().width;
        setResult(RESULT_OK);
    }

    /**
     * Shows or hides all four overlay views together and keeps the guide button's selected state
     * in step.
     */
    private void setLDWSline(boolean bEnable) {
        if (bEnable) {
            mBottomLdwsText.setVisibility(View.VISIBLE);
            mTopLdwsText.setVisibility(View.VISIBLE);
            mRowLdwsLine.setVisibility(View.VISIBLE);
            mColumnLdwsLine.setVisibility(View.VISIBLE);
            mBtnGuide.setSelected(true);
        } else {
            mBottomLdwsText.setVisibility(View.GONE);
            mTopLdwsText.setVisibility(View.GONE);
            mRowLdwsLine.setVisibility(View.GONE);
            mColumnLdwsLine.setVisibility(View.GONE);
            mBtnGuide.setSelected(false);
        }
    }

    private void toggleVoiceRecording()
    {
        // Asks for the opposite of the last mic state the device reported; with no status yet
        // (null) it asks for off.
        final boolean nextMic = (mLiveStatus != null) ? !mLiveStatus.micEnabled : false;
        final AmbaConnection ambaConn = AmbaConnection.getInstance();
        ambaConn.setVoiceRecording(nextMic,
                new AmbaResultListener()
                {
                    @Override
                    public void onResult(boolean isSuccess)
                    {
                        // The button and the connection's stored setting are updated only when
                        // the device took the change.
                        if (!isSuccess)
                            return;
                        setAudioRecButton(nextMic);

                        // Stored as 1 for on and 0 for off, the same encoding onCreate reads.
                        int micType = (nextMic? 1: 0);
                        ambaConn.getSetting().set_audio_record(micType);
                    }
                });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Also called from onSurfaceTextureAvailable when not yet streaming; the mMediaPlayer null
        // check in the delayed runnable stops a second call from creating another player while one
        // exists.
        startLiveView();
    }

    /**
     * Disconnecting shows the progress dialog, NotConnected shows the error popup, and other
     * states are only logged.
     */
    @Override
    public void onAmbaStateChanged() {

        Enums.AmbaConnectionState state = AmbaConnection.getInstance().getConnectionState();
        if (state == Enums.AmbaConnectionState.Disconnecting) {

            mProgressDialog.show();

        } else if (state == Enums.AmbaConnectionState.NotConnected) {

            showErrorPopup();

        } else {

            Logger.v(TAG, "onAmbaStateChanged: " + state);
        }
    }

    private void startLiveView()
    {
        // Stays up until the Playing event, a player error, or the mobile timeout hides it.
        mProgressDialog.show();

        final AmbaConnection ambaConn = AmbaConnection.getInstance();

        // Live mode needs an established connection; otherwise the activity closes at once.
        if (ambaConn.getConnectionState() != Enums.AmbaConnectionState.Connected)
        {
            Logger.e(TAG, "LiveviewActivity.onResume() while connectioState is not Connected");
            finish();
            return;
        }

        // Ten minutes while live view runs; stopLiveView lowers it to 2.
        ambaConn.setTimeoutMinutes(10);
        ambaConn.startLiveMode(new AmbaResultListener()
        {
            @Override
            public void onResult(boolean isSuccess)
            {
                // isSuccess is not checked: the device status is reread and playback attempted
                // either way.
                mDevice = ambaConn.getCachedDeviceStatus();
                updateFrontRearButtonState();
                Handler handler = new Handler();
                // After 1 s the player is created only if none exists and the activity is not
                // closing.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(mMediaPlayer == null && !isFinishing())
                        {
                            createPlayer(mDevice.liveViewUrl);
                            setState(State.WAIT_FOR_VIDEO);
                        }
                    }
                }, 1000);
            }
        });
    }

    /**
     * Stops both timers first so no poll or timeout fires during shutdown, then sets FINALIZING
     * directly, skipping setState's log. After the device answers stopLiveMode the state becomes
     * STOPPED and the player is released; bFinishActivity is true from the back button and false
     * from the player error path, which shows a popup instead.
     */
    private void stopLiveView(final boolean bFinishActivity)
    {
        if(mTimer != null)
        {
            mTimer.cancel();
            mTimer = null;
        }
        cancelTickRunnable();
        mCurrState = State.FINALIZING;

        mProgressDialog.show();

        final AmbaConnection ambaConn = AmbaConnection.getInstance();
        ambaConn.setTimeoutMinutes(2);

        ambaConn.stopLiveMode(new AmbaResultListener()
        {
            @Override
            public void onResult(boolean isSuccess)
            {
                mCurrState = State.STOPPED;
                releasePlayer();

                mProgressDialog.hide();
                if (bFinishActivity) finish();
            }
        });
    }

    private void scheduleTickRunnable()
    {
        // Posted through mLeftControls' handler, so it runs on the UI thread and
        // cancelTickRunnable can remove it from the same queue.
        mLeftControls.postDelayed(tickRunnable, 1000);
    }

    private void cancelTickRunnable()
    {
        mLeftControls.removeCallbacks(tickRunnable);
    }

    /**
     * Polls once per second while STREAMING and reschedules itself; once the state changes it
     * stops posting, which ends the loop. The Playing event starts it.
     */
    private Runnable tickRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (mCurrState != State.STREAMING)
            {
                Logger.w(TAG, "No live streaming. Tick?");
                return;
            }
            requestLiveviewInfo();
            scheduleTickRunnable();
        }
    };


    /**
     * Asynchronous; the reply is stored in mLiveStatus even when not streaming, and
     * displayLiveStatus then decides whether to show it.
     */
    private void requestLiveviewInfo()
    {
        AmbaConnection ambaConn = AmbaConnection.getInstance();
        ambaConn.getLiveStatus(new AmbaLiveStatusListener()
        {
            @Override
            public void onLiveStatus(AmbaRemoteStatus.LiveView liveview)
            {
                mLiveStatus = liveview;
                displayLiveStatus(liveview);
            }
        });
    }

    private void displayLiveStatus(AmbaRemoteStatus.LiveView liveview)
    {
        if (mCurrState != State.STREAMING)
        {
            Logger.w(TAG, "No live streaming. Ignoring Live Status");
            return;
        }

        mVoltage.setText(liveview.voltage);

        mSpeed.setText(liveview.speed);

        // The first 10 characters are the date and everything after index 10 is the time, skipping
        // the separator at index 10; a 19-character string gives date chars 0–9 and time chars
        // 11–18. Strings of 10 characters or fewer leave both fields unchanged.
        if (liveview.time.length() > 10)
        {
            String date = liveview.time.substring(0, 10);
            String time = liveview.time.substring(11);

            mDate.setText(date);
            mTime.setText(time);
        }

        // Any value other than "connected", null included, shows the blinking icon; the cast
        // expects gps_blink to inflate as an AnimationDrawable.
        if ("connected".equals(liveview.gps))
        {
            mGpsState.setImageResource(R.drawable.live_info_gps_connect);
        }
        else
        {
            mGpsState.setImageResource(R.drawable.gps_blink);

            AnimationDrawable anim = (AnimationDrawable)mGpsState.getDrawable();
            anim.start();
        }

        // Each poll overwrites the audio button with the device's mic state, so a local toggle is
        // corrected by the next reply.
        if (liveview.micEnabled)
            setAudioRecButton(true);
        else
            setAudioRecButton(false);
    }

    private void updateFrontRearButtonState()
    {
        // Guidelines are allowed only when the model supports them, the device shows the front
        // camera, and FCWS or LDWS is set to 1.
        if (ModelFunction.get().supportsLiveGuidelines() && mDevice.front)
        {
            mbCanShowGuideline = mSetting.get_fcws_onoff()==1 || mSetting.get_ldws_onoff()==1;
        }
        else
        {
            mbCanShowGuideline = false;
        }

        mBtnGuide.setVisibility(mbCanShowGuideline ? View.VISIBLE : View.GONE);
        //If we have more than one channel, we can switchCamera
        mBtnSwitch.setVisibility (mDevice.channelCount > 1 ? View.VISIBLE : View.GONE);
        showControls();
    }

    /**
     * Logs every transition; stopLiveView and its callback assign mCurrState directly and are not
     * logged.
     */
    private void setState(State newState)
    {
        Logger.d(TAG,  "STATE CHANGING FROM " + mCurrState + " TO " + newState);
        mCurrState = newState;
    }

    @Override
    public void onGeneralNotification(Enums.AmbaNotification topic)
    {
        switch(topic)
        {
            case Timeout:
            {
                setResult(RESULT_CODE_TIMEOUT);
                finish();
                break;
            }
            // switchCamera(true) does nothing unless the state is INITIALIZING or STREAMING; the
            // button update that follows uses mDevice as cached before any switch reply.
            case RearCamDisconnection:
                Logger.w(TAG,  "RearCamDisconnection");

                switchCamera(true);
                updateFrontRearButtonState();
                break;
            default:
                break;
        }
    }

    /**
     * After the state gate it sets guideline visibility for the target, shows progress and enters
     * SWITCHING. Once the device replies, mDevice is reread and the buttons updated. A second
     * later a player is created only if mMediaPlayer is null by then, for example after
     * releasePlayer on EndReached, and the state stays SWITCHING until a Playing event.
     */
    private void switchCamera(boolean switchToRear)
    {
        Util.updateUIEvent();

        if (mCurrState != State.INITIALIZING && mCurrState != State.STREAMING) {
            Logger.w(TAG, "switchCamera(), State = " + mCurrState);
            return;
        }

        // The effective flag is the argument OR not-front: with false passed, it becomes true when
        // mDevice.front is false and stays false when it is true.
        switchToRear = switchToRear || !mDevice.front;
        if (ModelFunction.get().supportsLiveGuidelines() && switchToRear)
        {
            mbCanShowGuideline = mSetting.get_fcws_onoff()==1 || mSetting.get_ldws_onoff()==1;
        }
        else
        {
            mbCanShowGuideline = false;
        }

        mBtnGuide.setVisibility(mbCanShowGuideline ? View.VISIBLE : View.GONE);
        // Overlay visibility follows switchToRear alone, apart from the mbCanShowGuideline value
        // computed above.
        setLDWSline(switchToRear);
        mProgressDialog.show();
        setState(State.SWITCHING);
        Logger.v(TAG, "Sending SwitchCam");
        final AmbaConnection ambaConn = AmbaConnection.getInstance();
        ambaConn.switchCamera(switchToRear, new AmbaResultListener() {

            @Override
            public void onResult(boolean isSuccess) {
                Logger.v(TAG, "Result of SwitchCam");
                mDevice = ambaConn.getCachedDeviceStatus();
                Logger.v(TAG, "Channel Count=" + mDevice.channelCount + " Front=" + mDevice.front);
                updateFrontRearButtonState();

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(mMediaPlayer == null && !isFinishing()) {
                            createPlayer(mDevice.liveViewUrl);
                            setState(State.WAIT_FOR_VIDEO);
                        }
                    }
                }, 1000);
            }
        });
    }

    /**
     * Leaving the screen always ends this activity; stopLiveMode is sent only through
     * stopLiveView.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        releasePlayer();
        finish();

        cancelTickRunnable();
        setState(State.FINISHED);
    }

    private void setAudioRecButton(boolean recOn)
    {
        if (recOn)
            mBtnAudio.setBackgroundResource(R.drawable.selector_btn_liveview_audiorec_on);
        else
            mBtnAudio.setBackgroundResource(R.drawable.selector_btn_liveview_audiorec_off);
    }

    /**
     * Toggles the shown/hidden flag and animates to match.
     */
    private void onSingleTap()
    {
        Util.updateUIEvent();
        mbShowControls = !mbShowControls;
        showControls();
    }

    /**
     * Animates to the current flags: the panel moves to x = 0 or to minus its width (200 px wide
     * gives -200), and the info panel and switch button fade to 1 or 0. The guide button reaches 1
     * only when controls are shown and guidelines allowed.
     */
    protected void showControls()
    {
        Logger.v(TAG, "Switch = " + mBtnSwitch.getX() + ", " + mBtnSwitch.getY() + ", " + mBtnSwitch.getWidth() + ", " + mBtnSwitch.getHeight());
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(mLeftControls, "x", mbShowControls ? 0 : (mLeftControlWidth * -1));
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(mInfoLayout, "alpha", mbShowControls ? 1.0f : 0.0f);
        ObjectAnimator anim3 = ObjectAnimator.ofFloat(mBtnSwitch, "alpha", mbShowControls ? 1.0f : 0.0f);
        ObjectAnimator anim4 = ObjectAnimator.ofFloat(mBtnGuide, "alpha", mbShowControls && mbCanShowGuideline ? 1.0f : 0.0f);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(anim1, anim2, anim3, anim4);
        set.start();
    }

    /**
     * The annotation silences lint for passing R.xml.gps_icon where an image resource id is
     * expected.
     */
    @SuppressLint("ResourceType")
    private void processLiveInfoData(JSONArray json)
    {
        // Skip decoding while the live view is being finalized
        if (mCurrState != State.FINALIZING)
        {
            try
            {
                // Each element is read by the first key found in the order voltage, speed,
                // date_time, gps, mic. A JSONException is logged and skips the rest of the array,
                // but the rescheduling below still runs.
                for (int childIndex=0; childIndex<json.length(); childIndex++)
                {
                    JSONObject child = json.getJSONObject(childIndex);
                    if (child.has("voltage"))
                    {
                        String value = child.getString("voltage");

                        mVoltage.setText(value);
                    }
                    else if (child.has("speed"))
                    {
                        String value = child.getString("speed");
                        mSpeed.setText(value);
                    }
                    else if (child.has("date_time"))
                    {
                        String value = child.getString("date_time");
                        if (value.length() > 10)
                        {
                            String date = value.substring(0, 10);
                            String time = value.substring(11);

                            mDate.setText(date);
                            mTime.setText(time);
                        }
                    }
                    else if (child.has("gps"))
                    {
                        String value = child.getString("gps");

                        // GPS and mic values other than the two checked leave the icon or button
                        // unchanged.
                        if ("disconnected".equals(value))
                        {
                            mGpsState.setImageResource(R.xml.gps_icon);
                        }
                        else if( "connected".equals(value))
                        {
                            mGpsState.setImageResource(R.drawable.live_info_gps_on);
                        }
                    }
                    else if (child.has("mic"))
                    {
                        String value = child.getString("mic");

                        if("on".equals(value))
                        {
                            setAudioRecButton(true);
                        }
                        else if("off".equals(value))
                        {
                            setAudioRecButton(false);
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                Logger.e(TAG, e.getLocalizedMessage());
            }
        }

        // hasMessages keeps at most one pending request, so repeated updates cannot stack extra
        // polls.
        if (mCurrState == State.STREAMING && !mHandler.hasMessages(MSG_REQUEST_LIVE_INFO))
        {
            Message msg = Message.obtain(mHandler, MSG_REQUEST_LIVE_INFO);
            mHandler.sendMessageDelayed(msg, 1000);
        }
    }

    private Runnable mSecondTick = new Runnable()
    {
        @Override
        public void run()
        {
            if (!mHandler.hasMessages(MSG_EVERY_SECOND_TICK))
                Message.obtain(mHandler, MSG_EVERY_SECOND_TICK).sendToTarget();
        }
    };

    /**
     * Created during construction on the main thread, so it runs on the UI looper; the timer task
     * relies on this to touch views.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case MSG_LIVE_INFO_UPDATED:
                    JSONArray body = (JSONArray) msg.obj;
                    processLiveInfoData(body);
                    break;
                case MSG_REQUEST_LIVE_INFO:
                    requestLiveviewInfo();
                    break;
                case MSG_REARVIEW_ENABLED:
                    // arg1 == 1 shows the switch button; any other value hides it.
                    mBtnSwitch.setVisibility(msg.arg1 == 1 ? View.VISIBLE : View.GONE);
                    break;
                case MSG_REARCAM_DISCONNECTED:
                    mBtnSwitch.setVisibility(View.GONE);
                    // Falls back with switchCamera(true) only while streaming; in other states
                    // only the button is hidden.
                    if(mCurrState == State.STREAMING) switchCamera(true);
                    break;
                case MSG_NO_RESP_DIALOG:
                {
                    MessageDialog.makeConfirmDialog(
                            LiveviewActivity.this,
                            R.string.menu_liveview,
                            R.string.msg_blackbox_not_response,
                            new DialogBase.DialogListener()
                            {
                                @Override
                                public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex which)
                                {
                                    finish();
                                    return true;
                                }
                            }
                    ).show();
                    break;
                }
                case MSG_DISCONNECTED_DIALOG:
                {
                    MessageDialog.makeConfirmDialog(
                            LiveviewActivity.this,
                            R.string.menu_liveview,
                            R.string.msg_wifi_disconnected,
                            new DialogBase.DialogListener()
                            {
                                @Override
                                public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex which)
                                {
                                    finish();
                                    return false;
                                }
                            }
                    ).show();
                    break;
                }
            }
        }
    };

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Outside STREAMING the activity closes at once without stopLiveMode; while streaming it
     * closes only after the device answers stopLiveView's request.
     */
    @Override
    public void onBackPressed()
    {
        if (mCurrState != State.STREAMING)
        {
            Logger.d(TAG, "onBackPressed(), mCurrState = " + mCurrState);
            finish();
            return;
        }

        setState(State.FINALIZING);
        stopLiveView(true);
    }

    /**
     * Used for the NotConnected state, player errors and the mobile timeout; confirming closes the
     * activity.
     */
    private void showErrorPopup()
    {
        MessageDialog.makeConfirmDialog(
            this,
            R.string.menu_liveview,
            R.string.msg_blackbox_not_response,
            new DialogBase.DialogListener()
            {
                @Override
                public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex which)
                {
                    finish();
                    return true;
                }
            }
        ).show();
    }

    private View.OnTouchListener mTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            // Only ACTION_DOWN toggles, so one touch gesture toggles once; returning true consumes
            // the gesture so later events of it come here.
            if ( event.getAction() == MotionEvent.ACTION_DOWN)
                onSingleTap();
            return true;
        }
    };

    /**
     * Releases any previous player, builds LibVLC with verbose logging and a larger RTSP frame
     * buffer, binds the TextureView as video output, then plays the URL with hardware decoding
     * requested. If the views fail to attach, the activity finishes.
     */
    private void createPlayer(String streamURL) {

        releasePlayer();

        ArrayList<String> options = new ArrayList<>();
        options.add("-vvv");
        options.add("--rtsp-frame-buffer-size=400000");

        libvlc = new LibVLC(options);
        mMediaPlayer = new MediaPlayer(libvlc);
        mMediaPlayer.setEventListener(mPlayerListener);

        if (mTextureView == null) {
            finish();
        }

        final IVLCVout vout = mMediaPlayer.getVLCVout();
        vout.setVideoView(mTextureView);
        vout.addCallback(this);
        vout.attachViews();

        if (vout.areViewsAttached()) {

            Logger.d("[VlcLivePlayer]", "areViewsAttatched " + vout.areViewsAttached());

            Media m = new Media(libvlc, Uri.parse(streamURL));

            m.setHWDecoderEnabled(true, true);
            mMediaPlayer.setMedia(m);
            mMediaPlayer.play();

        } else {
            Logger.d("[VlcLivePlayer]", "areViewsAttatched " + vout.areViewsAttached());

            finish();
        }

    }


    /**
     * Stops and detaches the player, then releases it and LibVLC together. Any exception is
     * printed and closes the activity. The early return when libvlc is null also skips the size
     * reset at the end.
     */
    private void releasePlayer() {

        try {

            if (libvlc == null) {
                return;
            }

            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                final IVLCVout vout = mMediaPlayer.getVLCVout();
                vout.removeCallback(this);
                vout.detachViews();
                mMediaPlayer.release();
                mMediaPlayer = null;
                if (libvlc != null) {
                    libvlc.release();
                    libvlc = null;
                }
            }

        } catch (Exception e) {

            e.printStackTrace();
            finish();

        }

        mVideoWidth = 0;
        mVideoHeight = 0;
    }


    /*************
     * Surface
     *************/
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface)
    {
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {


        // Either this or onResume may be the first to call startLiveView; the delayed creation
        // check decides which call makes the player.
        Logger.d(TAG, "onSurfaceTextureAvailable width = " + width + "height = " + height);

        if (mCurrState != State.STREAMING)
        {
            startLiveView();
        }

        Logger.v(TAG, "onFirstFrameDrawed, canShow=" + mbCanShowGuideline + " shows=" + mbShowsGuideline);
        // Guidelines appear only when both the allowed flag and the user toggle are true.
        if(mbCanShowGuideline && mbShowsGuideline){
            setLDWSline(true);
        }
        else{
            setLDWSline(false);
        }

    }

    /**
     * The new surface size is passed to setSize to refit the view.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;

        setSize(mVideoWidth, mVideoHeight);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface)
    {
        if (mMediaPlayer != null)
            mMediaPlayer.release();

        // Returning true tells the TextureView it may release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfacesCreated(IVLCVout vout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout) {

    }


    @Override
    public void onNewLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {

    }


    /**
     * Fits the given size's aspect ratio inside the window's decor view. Example: 1280×720 (ratio
     * 1.78) on 1920×1200 (ratio 1.6) keeps width 1920 and sets height to about 1080. A product of
     * 1 or less, such as a zero size, returns before dividing.
     */
    private void setSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;

        if (mVideoWidth * mVideoHeight <= 1) {
            return;
        }

        if (mTextureView == null)
            return;

        // get screen size
        int w = getWindow().getDecorView().getWidth();
        int h = getWindow().getDecorView().getHeight();

        float videoAR = (float) mVideoWidth / (float) mVideoHeight;
        float screenAR = (float) w / (float) h;

        if (screenAR < videoAR)
            h = (int)((float)w / videoAR); // fix max height
        else
            w = (int)((float)h * videoAR); // fix max width

        // set display size
        ViewGroup.LayoutParams lp = mTextureView.getLayoutParams();
        lp.width = w;
        lp.height = h;

        mTextureView.setLayoutParams(lp);
        mTextureView.invalidate();

    }


    /**
     * Static with a WeakReference so the player's listener does not keep the activity strongly
     * reachable. Vout marks video present for the timeout; Playing hides progress, enters
     * STREAMING and starts polling. EndReached releases the player; an error sets ERROR, leaves
     * live mode without finishing and shows the popup.
     */
    private MediaPlayer.EventListener mPlayerListener = new MyPlayerListener(this);
    private static class MyPlayerListener implements MediaPlayer.EventListener
    {
        private WeakReference<LiveviewActivity> mOwner;

        private MyPlayerListener(LiveviewActivity owner)
        {
            mOwner = new WeakReference<>(owner);
        }

        @Override
        public void onEvent(MediaPlayer.Event event)
        {
            LiveviewActivity player = mOwner.get();

            switch (event.type)
            {
                case MediaPlayer.Event.Vout:
                    // video output is available
                    player.isVideoOut = true;
                    break;
                case MediaPlayer.Event.Playing:
                    player.mProgressDialog.hide();
                    player.setState(State.STREAMING);
                    player.requestLiveviewInfo();
                    player.scheduleTickRunnable();
                    Util.updateUIEvent();
                    break;
                case MediaPlayer.Event.EndReached:
                    player.releasePlayer();
                    break;
                case MediaPlayer.Event.EncounteredError:
                    player.mProgressDialog.hide();
                    player.setState(State.ERROR);
                    player.stopLiveView(false);
                    player.showErrorPopup();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The TimerTask runs on the Timer's own thread. That is why the player release and the dialog
     * work are posted to mHandler.
     */
    private void scheduleMobileConnectedTimeout() {

        // Only one timer is created; later calls while mTimer is set do nothing.
        if(mTimer == null)
        {
            mTimer = new Timer();
            TimerTask timerTask = new TimerTask()
            {
                @Override
                public boolean cancel() {
                    return super.cancel();
                }

                @Override
                public void run()
                {
                    // Once video output is seen, the task cancels its own timer. Otherwise runs
                    // 1–10 raise timerCount to 10, and the 11th run, about 11 s after scheduling,
                    // cancels the timer and posts the error handling.
                    if(isVideoOut == false)
                    {
                        if(timerCount<10)
                            timerCount ++;
                        else
                        {
                            mTimer.cancel();
                            mTimer = null;
                            mHandler.post(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        releasePlayer();
                                        mProgressDialog.hide();
                                        if (!isFinishing()) {
                                            showErrorPopup();
                                        }
                                    }
                                }
                            );
                        }
                    }
                    else
                    {
                        mTimer.cancel();
                        mTimer = null;
                    }
                }
            };

            // First run after 1 s, then every 1 s.
            mTimer.scheduleAtFixedRate(timerTask, 1000, 1000);
        }
    }
}

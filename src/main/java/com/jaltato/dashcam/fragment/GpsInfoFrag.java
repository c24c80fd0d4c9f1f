/*
 * Binds six text views and a reset button. On resume it draws the cached GPS state and starts a
 * poll that requests fresh status and redraws when each request answers. updateGpsInfo is the
 * single drawing path and reads AmbaConnection's cache, so the resume draw and every response look
 * the same. onPause stops the poll by removing the pending runnable from the connection-state
 * view.
 */
package com.jaltato.dashcam.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.amba.core.AmbaRemoteStatus;
import com.jaltato.dashcam.amba.protocol.AmbaResultListener;
import com.jaltato.dashcam.util.Logger;

/**
 * Shows the dashcam's cached GPS status, refreshed about once a second while the fragment is
 * resumed, and lets the user reset the GPS.
 */
public class GpsInfoFrag extends MachLinkFragment {
    private static final String TAG = "GpsInfoFrag";

    private TextView mConnState;
    private TextView mSensitivity;
    private TextView mTime;
    private TextView mSpeed;
    private TextView mAltitude;
    private TextView mHdop;
    private Button mBtnGpsinit;

    private boolean mbPaused = false;
    private static final int MSG_UPDATE_INFO = 1;
    private static final int MSG_RESET_RESPONSE = 2;
    /**
     * Held as one instance so that onPause can remove exactly the repeat that is pending.
     */
    private final Runnable mRepeat = new Runnable() {
        @Override
        public void run() {
            repeatRequestingGpsInfo();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_gps_info, container, false);
        mConnState = (TextView) view.findViewById(R.id.pref_conn_state);
        mSensitivity = (TextView) view.findViewById(R.id.pref_sen_strength);
        mTime = (TextView) view.findViewById(R.id.pref_gps_time);

        mSpeed = (TextView) view.findViewById(R.id.pref_gps_speed);
        mAltitude = (TextView) view.findViewById(R.id.pref_gps_altitude);
        mHdop = (TextView) view.findViewById(R.id.pref_gps_hdop);

        mBtnGpsinit = (Button) view.findViewById(R.id.btn_gps_init);
        mBtnGpsinit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestResetGps();
            }
        });
        // Applies the activity's typeface to every view in the inflated tree.
        mActivity.applyTypefaceRecursive((ViewGroup) view);
        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
        mTitlebar.setTitle(R.string.menu_gps_info);
        mTitlebar.setButtons(TitleBarFrag.ButtonType.MENU_LIST, TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.HIDDEN);
        mTitlebar.setListener(mCommonTitleListener);
        // Draws from the cache at once, so the screen is filled before the first request answers.
        updateGpsInfo();
        repeatRequestingGpsInfo();
    }

    /**
     * Self-rescheduling poll. It ends when the fragment pauses or is no longer added, and onResume
     * starts it again. While the side menu is open the request is skipped but the timer keeps
     * running.
     */
    private void repeatRequestingGpsInfo() {
        if (!isAdded()) {
            Logger.w(TAG, "Frag is not added. quitting loop");
            return;
        }

        if (mActivity.isMenuOpen()) {
            Logger.v(TAG, "Menu is open. Not requesting this time");
        } else {
            requestGpsInfo();
        }
        // Posts on mConnState's message queue, so removeCallbacks must be called on the same view
        // to cancel it.
        mConnState.postDelayed(mRepeat, 1000);
    }

    private void requestGpsInfo() {
        AmbaConnection conn = AmbaConnection.getInstance();
        // The result flag is ignored, and the screen is redrawn from the cache whether or not the
        // update succeeded.
        AmbaResultListener listener = new AmbaResultListener() {
            @Override
            public void onResult(boolean result) {
                updateGpsInfo();
            }
        };
        conn.updateGpsStatus(listener);
    }

    /**
     * Returns without changes when no status is cached, which leaves the previous text in place.
     * Medium sensitivity maps to "normal", Strong to "strong", and anything else to "weak". The
     * reset button is enabled only while the connection is Connected.
     */
    private void updateGpsInfo() {
        AmbaConnection conn = AmbaConnection.getInstance();
        AmbaRemoteStatus.Gps gps = conn.getCachedGpsStatus();
        if (gps == null) {
            Logger.w(TAG, "No Recent GPS Info");
            return;
        }

        int sensitivityResId;
        switch (gps.sensitivity) {
            case Medium:
                sensitivityResId = R.string.gps_signal_normal;
                break;
            case Strong:
                sensitivityResId = R.string.gps_signal_strong;
                break;
            default:
                sensitivityResId = R.string.gps_signal_weak;
        }

        mBtnGpsinit.setEnabled(gps.connection == AmbaRemoteStatus.Gps.Connection.Connected);
        mSensitivity.setText(sensitivityResId);

        Logger.v(TAG, "GpsConnection = " + gps.connection);
        switch (gps.connection) {
            case Connected:
                mConnState.setText(R.string.gps_connected);
                mSpeed.setText(gps.speed);
                mAltitude.setText(gps.altitude);
                mHdop.setText(gps.hdop);
                mTime.setText(gps.time);
                break;
            case Connecting:
                mConnState.setText(R.string.gps_connecting);
                mSpeed.setText(R.string.undefined);
                mAltitude.setText(R.string.undefined);
                mHdop.setText(R.string.undefined);
                mTime.setText(R.string.undefined);
                break;
            // Any state other than Connected or Connecting also blanks the sensitivity and
            // overwrites the text set above.
            default:
                mConnState.setText(R.string.gps_failed);
                mSpeed.setText(R.string.undefined);
                mAltitude.setText(R.string.undefined);
                mHdop.setText(R.string.undefined);
                mTime.setText(R.string.undefined);
                mSensitivity.setText(R.string.undefined);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mbPaused = true;
        // Stops the poll. This works because the same view and runnable were used in postDelayed.
        mConnState.removeCallbacks(mRepeat);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Covers the screen with the activity's full progress overlay until the reset answers,
     * whatever the result.
     */
    private void requestResetGps() {
        showFullProgress();
        final AmbaConnection conn = AmbaConnection.getInstance();
        final AmbaResultListener listener = new AmbaResultListener() {
            @Override
            public void onResult(final boolean result) {
                hideFullProgress();
            }
        };
        conn.resetGps(listener);
    }
}

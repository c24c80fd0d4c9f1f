/*
 * Base for the app's screens: each one closes itself when the finish broadcast arrives, and it is
 * a connection listener only while it is in the foreground. The broadcast receiver is registered
 * in onCreate and unregistered in onDestroy. The connection listener is added in onResume and
 * removed in onPause, so connection callbacks reach only a resumed screen. Resuming also opens the
 * permission screen for a result whenever any permission is missing. The default connection
 * callbacks only log.
 */
package com.jaltato.dashcam.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.amba.protocol.AmbaConnectionListener;
import com.jaltato.dashcam.amba.protocol.Enums;
import com.jaltato.dashcam.common.Util;
import com.jaltato.dashcam.util.Logger;

public abstract class BaseActivity extends Activity implements AmbaConnectionListener {
    /**
     * True between onResume and onPause, so subclasses can tell whether they are in the foreground
     * before acting on a callback.
     */
    protected boolean mbIsActive = false;

    private static final String TAG = "BaseActivity";

    /**
     * Request code for the permission screen; subclasses match it in onActivityResult to learn the
     * outcome.
     */
    protected static final int REQUEST_CHECK_PERMISSION = 100;
    /**
     * Sending ACTION_APPLICATION_FINISH closes every BaseActivity that has been created and not
     * yet destroyed, because each one registers this receiver in onCreate.
     */
    private class IntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ( intent.getAction().equals(BaseActivity.ACTION_APPLICATION_FINISH) ) {
                finish();
            }
        }
    }

    public static final String ACTION_APPLICATION_FINISH = "com.jaltato.dashcam.ACTION_APPLICATION_FINISH";
    private IntentReceiver receiver;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter;
        filter = new IntentFilter();
        receiver = new IntentReceiver();
        filter.addAction(ACTION_APPLICATION_FINISH);
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onResume() {
        mbIsActive = true;
        super.onResume();
        AmbaConnection.getInstance().addListener(this);

        // This check runs on every resume, so the permission screen keeps coming back until all
        // permissions are granted.
        if (!Util.checkAllPermissionGranted(this)) {
            startActivityForResult(new Intent(this, PermissionActivity.class), REQUEST_CHECK_PERMISSION);
        }
    }

    @Override
    protected void onPause() {
        mbIsActive = false;

        AmbaConnection.getInstance().removeListener(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if ( receiver != null ) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    public void onAmbaStateChanged() {
        Logger.v(TAG, "onAmbaStateChanged: " + AmbaConnection.getInstance().getConnectionState());
    }

    @Override
    public void onGeneralNotification(Enums.AmbaNotification notification) {
        Logger.v(TAG, "Notification not handled: " + notification);
    }
}

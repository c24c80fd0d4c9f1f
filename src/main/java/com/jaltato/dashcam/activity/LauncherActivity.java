/*
 * First screen of the app: once permissions are granted it connects to the camera, then opens
 * MainActivity and finishes. If the camera is already connected it moves on at once. Otherwise it
 * connects after a two-second delay, and the connection callbacks either move on (when connected
 * or when a conversation starts) or show a dialog saying why there is no connection. A back press
 * before the delay ends skips the connect, and it also stops any later move to the next screen.
 */
package com.jaltato.dashcam.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.amba.protocol.Enums;
import com.jaltato.dashcam.common.Util;
import com.jaltato.dashcam.common.dialog.DialogBase;
import com.jaltato.dashcam.common.dialog.MessageDialog;
import com.jaltato.dashcam.util.Logger;

public class LauncherActivity extends BaseActivity {
    private static final String TAG = "LauncherActivity";

    private MessageDialog mMessageDialog = null;
    /**
     * Set once the delayed connect is scheduled, so later onResume calls do not queue another one.
     */
    private boolean mStarted = false;
    private boolean mBackPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_launcher);
    }

    @Override
    protected void onResume() {
        // If permissions are missing, BaseActivity.onResume has already opened the permission
        // screen, and the connection starts from onActivityResult instead.
        super.onResume();
        // check permissions

        if (Util.checkAllPermissionGranted(this)) {
            startConnection();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ( requestCode == REQUEST_CHECK_PERMISSION && resultCode == Activity.RESULT_OK ) {
            startConnection();
        }
    }

    @Override
    public void onBackPressed() {
        mBackPressed = true;

        Logger.d(TAG, "BACK PRESSED");

        super.onBackPressed();
    }

    private void startConnection() {
        if (AmbaConnection.getInstance().getConnectionState() == Enums.AmbaConnectionState.Connected) {
            startNextActivity();
        } else if (!mStarted) {
            mStarted = true;

            // The Handler is created on the main thread, so the connect call runs there 2000 ms
            // later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The back press is checked when the delay ends, not when the connect was
                    // scheduled.
                    if ( !mBackPressed ) {
                        AmbaConnection.getInstance().connect(LauncherActivity.this);
                    }
                }
            }, 2000);
        }
    }

    @Override
    public void onAmbaStateChanged() {
        AmbaConnection conn = AmbaConnection.getInstance();
        Enums.AmbaConnectionState state = conn.getConnectionState();
        if (state == Enums.AmbaConnectionState.Connected) {
            startNextActivity();
        } else if (state == Enums.AmbaConnectionState.NotConnected) {
            // Any state other than Connected or NotConnected is ignored.
            reportReason(conn.getDisconnectionReason());
        }
    }

    @Override
    public void onGeneralNotification(Enums.AmbaNotification notification) {
        if (notification == Enums.AmbaNotification.StartingConversation) {
            startNextActivity();
        }
    }

    private void handleNoConnection() {
    }


    private void reportReason(Enums.AmbaDisconnectionReason reason) {
        int resId;
        // Wi-Fi being off gets its own message; every other reason shares the no-connection
        // message.
        switch (reason) {
            case WiFiNotEnabled:
                resId = R.string.msg_wifi_off;
                break;
            default:
                resId = R.string.msg_wifi_no_connection_to_blackbox;
        }

        final MessageDialog dialog = new MessageDialog(this);
        // Kept so that onDestroy can dismiss the dialog if it is still showing.
        mMessageDialog = dialog;

        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_cancel);
        dialog.setTitle(R.string.common_notice);
        dialog.setMainText(resId);
        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_2, R.string.btn_confirm);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setListener(new DialogBase.DialogListener() {
            @Override
            public boolean onButtonClicked(Dialog originDialog, DialogBase.ButtonIndex which) {
                // BUTTON_2 (confirm) opens Wi-Fi settings and closes the launcher. Any other
                // button goes on to the main screen without a connection.
                if ( which == DialogBase.ButtonIndex.BUTTON_2 ) {
                    // wifi setting으로 이동한다.
                    Util.moveToWifiSetting(LauncherActivity.this);
                    finish();
                } else {
                    // wifi 설정 메뉴로 넘어가지 않고 실행한다.
                    startNextActivity();
                }
                return true;
            }
        });
        dialog.show();
    }

    private void startNextActivity() {
        startNextActivity(MainActivity.class);
    }

    /**
     * finish always runs. After a back press, or once the launcher is finishing, it does not open
     * the next screen (again).
     */
    private void startNextActivity(Class<?> clazz) {
        if ( !mBackPressed && !isFinishing() ) {
            startActivity(new Intent(this, clazz));
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog from staying attached to a window that is being
        // destroyed.
        if ( mMessageDialog != null && mMessageDialog.isShowing() ) {
            mMessageDialog.dismiss();
        }
        super.onDestroy();
    }
}

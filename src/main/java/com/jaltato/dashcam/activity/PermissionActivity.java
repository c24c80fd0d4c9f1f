/*
 * Holds the app behind this screen until four runtime permissions (external storage read and
 * write, coarse and fine location) are granted, then asks the system to exempt the app from
 * battery optimizations. The Next button runs checkPermission, which either requests the missing
 * permissions or opens a dialog leading to the app's settings page. onRequestPermissionsResult
 * then chooses between that dialog, the battery-optimization request and finishing.
 * mAllShouldShowRequestPermission carries one bit from a first-time request of all four
 * permissions to its result callback. onResume finishes with RESULT_OK once
 * Util.checkAllPermissionGranted returns true, and the end button, the dialog's end button and
 * Back close the app through applicationFinish.
 */
package com.jaltato.dashcam.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.common.RuntimeEnv;
import com.jaltato.dashcam.common.Util;
import com.jaltato.dashcam.common.dialog.DialogBase;
import com.jaltato.dashcam.common.dialog.MessageDialog;

import java.util.ArrayList;

public class PermissionActivity extends Activity implements View.OnClickListener {

    /**
     * Request code passed to every requestPermissions call here; onRequestPermissionsResult
     * ignores any other code.
     */
    private final int PERMISSION_ALL_CHECK = 0x00;

    private Button mApplicationEndButton;
    private Button mNextButton;
    /**
     * Set just before requesting all four permissions when none has a rationale flag, and cleared
     * when the result arrives; it routes that one result to the branch that tells permanent
     * denials apart.
     */
    private boolean mAllShouldShowRequestPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        mApplicationEndButton = (Button) findViewById(R.id.permission_finish);
        mApplicationEndButton.setOnClickListener(this);
        mNextButton = (Button) findViewById(R.id.permission_next);
        mNextButton.setOnClickListener(this);

        TextView descriptionTextView = (TextView) findViewById(R.id.permission_description_text);
        // Only a non-empty string replaces the text, so the layout's own description stays when
        // the helper yields nothing.
        SpannableString spannableStringDescription = Util.getPointColorString(getApplicationContext(), R.string.permission_description_2, "#3898d3");
        if(TextUtils.isEmpty(spannableStringDescription) == false) {
            descriptionTextView.setText(spannableStringDescription);
        }

        // Applies the runtime typeface to every view under the window's root, which is why it runs
        // after setContentView has built the tree.
        Util.applyTypefaceRecursive((ViewGroup) getWindow().getDecorView().getRootView(), RuntimeEnv.getInstance(this).getTypeface());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs again whenever the user returns from the settings page or the battery-optimization
        // screen, so permissions granted there are picked up without pressing Next.
        if (Util.checkAllPermissionGranted(this) == true) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        applicationFinish();
    }

    @Override
    public void onClick(View v) {
        if (v ==  mNextButton) {
            checkPermission();
        } else if (v == mApplicationEndButton) {
            applicationFinish();
        }
    }

    /**
     * On API 22 and below nothing happens, since runtime permissions start at API 23 and
     * getDeniedPermissionList returns an empty list there anyway.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            ArrayList<String> deniedPermissionList = getDeniedPermissionList();
            if (deniedPermissionList != null && deniedPermissionList.size() > 0) {
                String[] send = deniedPermissionList.toArray(new String[deniedPermissionList.size()]);
                // With one to three permissions missing, a denied permission whose rationale flag
                // is false is treated as permanently denied, so the settings dialog is shown
                // instead of a request.
                if (deniedPermissionList.size() != 4) {
                    boolean isAnyPermanentlyDenied = false;
                    for (int index = 0; index < send.length; ++index) {
                        // The scan stops at WRITE_EXTERNAL_STORAGE; both sides are the same
                        // interned constant string, so == matches. Example: denied [READ, WRITE]
                        // with READ showing a rationale reaches WRITE, stops, and requests both;
                        // denied [WRITE, FINE] stops at once and requests both without checking
                        // FINE.
                        if (send[index] == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                            break;
                        }

                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, send[index])) {
                            isAnyPermanentlyDenied = true;
                            showPermissionDialog();
                            break;
                        }
                    }

                    if (isAnyPermanentlyDenied == false) {
                        ActivityCompat.requestPermissions(this, send, PERMISSION_ALL_CHECK);
                    }
                } else {
                    // Each entry holds the rationale flag of the matching permission, in
                    // getDeniedPermissionList order.
                    boolean[] shouldShowRationale = new boolean[4];
                    for (int index = 0; index < send.length; ++index) {
                        shouldShowRationale[index] = ActivityCompat.shouldShowRequestPermissionRationale(this, send[index]);
                    }

                    // All four flags are false both before any request and after "don't ask again"
                    // on all four, so the request is made and the flag lets the callback sort the
                    // two cases out from the answers.
                    if (shouldShowRationale[0] == false &&
                            shouldShowRationale[1] == false &&
                            shouldShowRationale[2] == false &
                            shouldShowRationale[3] == false) { //권한 요청이 처음일 경우 상태값이 지정되어 있지 않음.
                        mAllShouldShowRequestPermission = true;
                        ActivityCompat.requestPermissions(this, send, PERMISSION_ALL_CHECK);
                    } else if (shouldShowRationale[0] == true &&
                            shouldShowRationale[1] == true &&
                            shouldShowRationale[2] == true &&
                            shouldShowRationale[3] == true) {
                        /**
                         * '다시 묻지 않기'가 체크가 되어 있지 않을 경우 거부상태임.
                         */
                        ActivityCompat.requestPermissions(this, send, PERMISSION_ALL_CHECK);
                    } else {
                        // Mixed flags, e.g. a rationale for both storage permissions but not for
                        // the location ones, mean some permissions cannot be prompted again, so
                        // the user is sent toward the settings page.
                        showPermissionDialog();
                    }
                }
            } else {
                // Nothing is missing, so the remaining step is the battery-optimization exemption;
                // when already exempt, this press changes nothing.
                if (isWhitelisted() == false) {
                    checkBatteryOptimizations();
                }
            }
        }
    }

    /**
     * Rebuilds the denied list first, so no dialog appears if every permission has been granted in
     * the meantime.
     */
    private void showPermissionDialog() {
        ArrayList<String> deniedList = getDeniedPermissionList();
        if(deniedList != null && deniedList.isEmpty() == false) {
            MessageDialog permissionNotice = new MessageDialog(this);
            permissionNotice.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.common_end);
            permissionNotice.setButtonText(DialogBase.ButtonIndex.BUTTON_2, R.string.menu_label_setting);
            permissionNotice.setTitle(R.string.common_notice);
            permissionNotice.setMainText(getResources().getString(R.string.permission_dialog_body));
            permissionNotice.setListener(new DialogBase.DialogListener() {
                @Override
                public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex buttonIndex) {
                    if (buttonIndex == DialogBase.ButtonIndex.BUTTON_1) {
                        dialog.dismiss();
                        applicationFinish();
                    } else if (buttonIndex == DialogBase.ButtonIndex.BUTTON_2) {
                        dialog.dismiss();
                        // Opens this package's system app-details page, where permissions can be
                        // switched on, then finishes this screen without setting a result.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                        );
                        startActivity(intent);
                        finish();
                    }
                    return true;
                }
            });
            // Cancelling only dismisses the dialog; the permission screen stays open for another
            // try.
            permissionNotice.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    dialogInterface.dismiss();
                }
            });
            permissionNotice.show();
        }
    }

    /**
     * Each branch ends in one of three outcomes: the settings dialog, the battery-optimization
     * request, or finishing with RESULT_OK when all asked permissions are granted and the app is
     * already exempt.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_ALL_CHECK :
                if (mAllShouldShowRequestPermission == true) {
                    // Cleared first so any later result goes to the simpler branch below.
                    mAllShouldShowRequestPermission = false;
                    boolean[] isGranted = new boolean[permissions.length];
                    boolean[] isPermanentlyDenied = new boolean[permissions.length];
                    boolean isAllPermissionPermanentlyDenied = true;
                    boolean isAllPermissionGranted = true;

                    for (int index = 0; index < permissions.length; ++index) {
                        isGranted[index] = (grantResults[index] == PackageManager.PERMISSION_GRANTED);
                        // A denial counts as permanent only when the system would no longer show a
                        // rationale right after this prompt. Example: both storage permissions
                        // granted and both location ones denied with rationale true gives
                        // isGranted [T,T,F,F] and no permanent denial, so control reaches
                        // checkBatteryOptimizations below.
                        isPermanentlyDenied[index] = !isGranted[index] && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[index]);
                    }

                    for (int index = 0; index < isPermanentlyDenied.length; ++index) {
                        if (isPermanentlyDenied[index] == false) {
                            isAllPermissionPermanentlyDenied = false;
                        }
                    }

                    // With empty arrays the loops leave this true, so the dialog opens; it
                    // re-reads the denied list and stays hidden if nothing is missing.
                    if (isAllPermissionPermanentlyDenied) {
                        showPermissionDialog();
                    } else {
                        for (int index = 0; index < isGranted.length; ++index) {
                            if (isGranted[index] == false)
                                isAllPermissionGranted = false;
                        }

                        if (isAllPermissionGranted == true) {
                            if (isWhitelisted() == false) {
                                checkBatteryOptimizations();
                            } else {
                                setResult(RESULT_OK);
                                finish();
                            }
                        } else {
                            // Some permissions are still denied here, yet the exemption is still
                            // requested; the screen stays open so Next can be pressed again.
                            checkBatteryOptimizations();
                        }
                    }
                } else {
                    // Any non-granted entry or a missing exemption leads to the
                    // battery-optimization request, which itself does nothing when the app is
                    // already exempt.
                    boolean notGranted = false;
                    for (int index = 0; index < permissions.length; ++index) {
                        if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                            notGranted = true;
                            break;
                        }
                    }
                    if (notGranted == false && isWhitelisted() == true) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        checkBatteryOptimizations();
                    }
                }
                break;
        }
    }

    /**
     * 앱에 필요한 권한 중 아직 허용되지 않은 권한 목록을 구성
     * @return 허용되지 않은 권한 목록
     */
    public ArrayList<String> getDeniedPermissionList() {
        ArrayList<String> deniedPermissions = new ArrayList<>();
        // The order READ, WRITE, coarse, fine is fixed; checkPermission's four-entry branch reads
        // rationale flags by these positions and its partial scan ends at the WRITE entry.
        String[] permissions = new String[4];
        permissions[0] = "android.permission.READ_EXTERNAL_STORAGE";
        permissions[1] = "android.permission.WRITE_EXTERNAL_STORAGE";
        permissions[2] = "android.permission.ACCESS_COARSE_LOCATION";
        permissions[3] = "android.permission.ACCESS_FINE_LOCATION";
        // Below API 23 the list is always empty, never null.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            for (int index = 0; index < permissions.length; ++index) {
                if (ActivityCompat.checkSelfPermission(this, permissions[index]) != PackageManager.PERMISSION_GRANTED)
                    deniedPermissions.add(permissions[index]);
            }
        }
        return deniedPermissions;
    }

    public void applicationFinish() {
        // From API 16, finishAffinity finishes this activity and those below it in the task that
        // share its affinity; older versions send BaseActivity.ACTION_APPLICATION_FINISH as a
        // broadcast instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityCompat.finishAffinity(PermissionActivity.this);
        } else {
            sendBroadcast(
                    new Intent(BaseActivity.ACTION_APPLICATION_FINISH)
            );
        }
    }

    /**
     * Opens the system prompt to ignore battery optimizations for this package only on API 23 and
     * above and only when not already exempt; it does not wait for or check the answer.
     */
    public void checkBatteryOptimizations() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isWhitelisted() == false) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        }
    }

    /**
     * Returns false below API 23 or without a PowerManager, so callers then treat the app as not
     * exempt.
     */
    public boolean isWhitelisted() {
        boolean whitelisted = false;
        PowerManager powerMgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
        if(powerMgr != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                whitelisted =  powerMgr.isIgnoringBatteryOptimizations(getPackageName());
            }
        }

        return whitelisted;
    }
}

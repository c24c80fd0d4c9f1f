/*
 * Runs once per process start: it sets up logging in the runtime log directory, prepares the file
 * layer, loads firmware version data with the application context, refreshes UI event state, and
 * then writes device and build details to the log.
 */
package com.jaltato.dashcam;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.jaltato.dashcam.amba.core.AmbaFile;
import com.jaltato.dashcam.common.BuildInfo;
import com.jaltato.dashcam.common.RuntimeEnv;
import com.jaltato.dashcam.common.Util;
import com.jaltato.dashcam.firmware.FirmwareManager;
import com.jaltato.dashcam.util.Logger;

public class DashCamApplication extends Application {
    private static final String TAG = "DashCamApplication";

    @Override
    public void onCreate() {
        super.onCreate();

        // Logging is set up first so that each later step in this method can write to the log
        // directory.
        Logger.init(RuntimeEnv.getInstance(this).getLogDir());

        AmbaFile.init(this);

        FirmwareManager.getInstance().loadVersions(this);

        Util.updateUIEvent();

        Logger.v(TAG, "Screen dpi = " + getResources().getDisplayMetrics().densityDpi);

            // If the package lookup fails, the stack trace is printed and startup carries on, so
            // only the version lines are lost.
            try {
                PackageInfo info = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES);
                String appVer = info.versionName;

                Logger.v(TAG, "System SDK Version = " +  Build.VERSION.SDK_INT);
                Logger.v(TAG, "APP version = " + appVer);

                Logger.v(TAG, "Build Number = " + BuildInfo.BUILD_NUMBER);
                Logger.v(TAG, "Build Revision = " + BuildInfo.SVN_REVISION);
                Logger.v(TAG, "Build Date = " + BuildInfo.BUILD_DATE);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }
}

/*
 * Holds per-model capability flags that the app queries, plus a static slot for the one active
 * instance. setModel maps an AmbaModel to a subclass and stores it. The first get call with
 * nothing stored falls back to Enums.DEFAULT_MODEL. Subclasses override only the flags that differ
 * from the defaults declared here. A later setModel replaces the instance that every following get
 * returns.
 */
package com.jaltato.dashcam.model.function;

import android.app.Fragment;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.amba.protocol.Enums;
import com.jaltato.dashcam.fragment.MemoryPartitionInfo;
import com.jaltato.dashcam.fragment.MemoryPartitionInfoNormal;
import com.jaltato.dashcam.fragment.tiger.CameraSettingFrag;
import com.jaltato.dashcam.fragment.tiger.SystemSettingFrag;
import com.jaltato.dashcam.util.Logger;

public class ModelFunction {
    private static final String TAG = "ModelFunction";
    /**
     * Null until setModel meets a model it handles; shared by all callers of get.
     */
    private static ModelFunction function;

    /**
     * If DEFAULT_MODEL falls to the default branch, setModel only logs, the field stays null, and
     * this returns null.
     */
    public static ModelFunction get(){
        if(function == null) {
            setModel(Enums.DEFAULT_MODEL);
        }
        return function;
    }

    public static void setModel(Enums.AmbaModel targetModel){
        switch(targetModel){
            case XW10:
                function = new XW10Function();
                break;
            case X350:
                function = new X350Function();
                break;
            // F770 and FA700 get the same F770Function, so they report identical capabilities.
            case F770:
            case FA700:
                function = new F770Function();
                break;
            case F750:
                function = new F750Function();
                break;
            case IB01:
                function = new IB01Function();
                break;
            case IB01_AU:
                function = new IB01AuFunction();
                break;

            // Unmatched models only log, so the previous instance, or null, stays in place and get
            // keeps returning it.
            default:
                Logger.e(TAG, "Error. Model "+targetModel+" is not supported");
                break;
        }
    }

    /**
     * These defaults apply to any subclass that does not override them.
     */
    public Fragment createCameraSettingFrag(){ return new CameraSettingFrag(); }
    public Fragment createSystemSettingFrag(){ return new SystemSettingFrag(); }
    public MemoryPartitionInfo getPartitionInfo(){ return MemoryPartitionInfoNormal.getInstance(); }

    public boolean supportsTimeZone(){ return true; }
    public boolean supportsParking(){ return true; }
    public boolean supportsSpeedUnit(){ return true; }
    public boolean showsSettingMenuCamera(){ return true; }
    /**
     * LCD brightness and auto-off default to off; only X350Function and XW10Function turn them on.
     */
    public boolean supportsLCDBrightness(){ return false; }
    public boolean supportsLCDAutoOff(){ return false; }
    public boolean supportsSecurityLEDModes() { return true; }
    public boolean supportsMotionOnoff(){ return true; }
    public boolean supportsDualLdws(){ return false; }
    public boolean supportsTimeLapseParkingMode(){ return false; }
    public boolean supportsTimeSync(){ return false; }
    public boolean supportsLiveGuidelines(){ return true; }
    public boolean supportsMicomVersion(){ return true; }
    public boolean showsSettingMenuSafeDriving(){ return true; }
    public boolean showsSettingMenuRecord(){ return true; }
    public boolean supportsLedAlwaysOn(){ return false; }
    public boolean frontBrightIsInRecordSetting(){ return false; }
    public boolean safeDriveGuideInSystemSetting(){ return false; }
    public int getInitialWarningMessageId(){ return R.string.msg_adas_rec_warning_message; }
    public boolean supportsSuperNightVision(){ return false; }
    public boolean showsParkingVideoRatherThanParkingMotion() { return false; }

    /**
     * Off by default; F750, F770, XW10 and IB01_AU override it to true, while IB01 and X350 keep
     * false.
     */
    public boolean supportsSpeedStamp(){return false;}

}

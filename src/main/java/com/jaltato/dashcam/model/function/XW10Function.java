/*
 * Capability set for the XW10, close to X350Function. It has the same time sync, LCD controls,
 * X350 partition info and record-setting front brightness, and it hides the camera and
 * safe-driving menus. Unlike X350Function, it keeps motion on/off, keeps the safe-drive guide out
 * of system settings and turns on speed stamp.
 */
package com.jaltato.dashcam.model.function;

import com.jaltato.dashcam.fragment.MemoryPartitionInfo;
import com.jaltato.dashcam.fragment.MemoryPartitionInfoX350;

public class XW10Function extends ModelFunction {
    @Override public boolean supportsTimeSync(){ return true; }
    @Override public boolean supportsLCDBrightness(){ return true; }
    @Override public boolean supportsLCDAutoOff(){ return true; }

    @Override public boolean supportsLiveGuidelines(){ return false; }
    @Override public MemoryPartitionInfo getPartitionInfo(){ return MemoryPartitionInfoX350.getInstance(); }
    @Override public boolean frontBrightIsInRecordSetting(){ return true; }
    /**
     * Restates the base false value; X350Function returns true here.
     */
    @Override public boolean safeDriveGuideInSystemSetting(){ return false; }

    @Override public boolean showsSettingMenuCamera(){ return false; }
    @Override public boolean showsSettingMenuSafeDriving(){ return false; }
    /**
     * Restates the base true value, which X350Function turns off.
     */
    @Override public boolean supportsMotionOnoff() { return true; }
    @Override public boolean supportsSecurityLEDModes() { return false; }
    @Override public boolean supportsSpeedStamp(){ return true; }

}

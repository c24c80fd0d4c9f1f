/*
 * Capability set for the X350. It turns on time sync and the LCD controls, uses the X350 partition
 * info, and puts front brightness in the record settings and the safe-drive guide in the system
 * settings. It turns off live guidelines, motion on/off and security LED modes.
 */
package com.jaltato.dashcam.model.function;

import com.jaltato.dashcam.fragment.MemoryPartitionInfo;
import com.jaltato.dashcam.fragment.MemoryPartitionInfoX350;

public class X350Function extends ModelFunction {
    @Override public boolean supportsTimeSync(){ return true; }

    @Override public boolean supportsLCDBrightness(){ return true; }
    @Override public boolean supportsLCDAutoOff(){ return true; }

    @Override public MemoryPartitionInfo getPartitionInfo(){ return MemoryPartitionInfoX350.getInstance(); }
    @Override public boolean frontBrightIsInRecordSetting(){ return true; }
    @Override public boolean supportsLiveGuidelines(){ return false; }
    @Override public boolean safeDriveGuideInSystemSetting(){ return true; }

    /**
     * Camera and safe-driving menus are hidden, overriding the base default of true.
     */
    @Override public boolean showsSettingMenuCamera(){ return false; }
    @Override public boolean showsSettingMenuSafeDriving(){ return false; }

    @Override public boolean supportsMotionOnoff() { return false; }
    @Override public boolean supportsSecurityLEDModes() { return false; }




}

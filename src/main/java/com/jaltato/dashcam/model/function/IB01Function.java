/*
 * Capability set for the IB01 model. It replaces the setting fragments, the warning message and
 * the partition info with IB01 variants, and it turns off parking, time zone, speed unit, MICOM
 * version and live guidelines. It hides the safe-driving and record menus but places the
 * safe-drive guide in system settings.
 */
package com.jaltato.dashcam.model.function;

import android.app.Fragment;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.fragment.MemoryPartitionInfo;
import com.jaltato.dashcam.fragment.MemoryPartitionInfoIB01;
import com.jaltato.dashcam.fragment.tiger.CameraSettingFrag_ib01;
import com.jaltato.dashcam.fragment.tiger.SystemSettingFrag_ib01;

public class IB01Function extends ModelFunction {

    @Override public int getInitialWarningMessageId(){ return R.string.msg_adas_rec_warning_message_ib01; }
    @Override public Fragment createSystemSettingFrag(){ return new SystemSettingFrag_ib01(); }
    @Override public Fragment createCameraSettingFrag(){ return new CameraSettingFrag_ib01(); }

    /**
     * True here but false in IB01AuFunction; this flag and speed stamp are the only places the two
     * classes differ.
     */
    @Override public boolean safeDriveGuideInSystemSetting(){ return true; }
    @Override public boolean supportsLiveGuidelines(){ return false; }

    @Override public boolean supportsParking(){ return false; }
    @Override public boolean supportsTimeZone(){ return false; }
    @Override public boolean supportsSpeedUnit(){ return false; }
    @Override public boolean supportsMicomVersion(){ return false; }
    /**
     * Shared with IB01AuFunction; other models use the normal or X350 partition info.
     */
    @Override public MemoryPartitionInfo getPartitionInfo(){ return MemoryPartitionInfoIB01.getInstance(); }
    @Override public boolean supportsLedAlwaysOn(){ return true; }

    @Override public boolean showsSettingMenuSafeDriving(){ return false; }
    @Override public boolean showsSettingMenuRecord(){ return false; }


}

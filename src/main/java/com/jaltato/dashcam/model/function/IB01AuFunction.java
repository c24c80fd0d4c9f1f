/*
 * Capability set for the IB01_AU model. It uses the same IB01 setting fragments, warning string
 * and partition info as IB01Function. Compared with IB01Function, it returns identical values
 * everywhere except two: the safe-drive guide stays out of system settings, and speed stamp is
 * turned on.
 */
package com.jaltato.dashcam.model.function;

import android.app.Fragment;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.fragment.MemoryPartitionInfo;
import com.jaltato.dashcam.fragment.MemoryPartitionInfoIB01;
import com.jaltato.dashcam.fragment.tiger.CameraSettingFrag_ib01;
import com.jaltato.dashcam.fragment.tiger.SystemSettingFrag_ib01;

public class IB01AuFunction extends ModelFunction {

    @Override public int getInitialWarningMessageId(){ return R.string.msg_adas_rec_warning_message_ib01; }
    /**
     * Both setting screens come from the _ib01 fragment classes instead of the base
     * SystemSettingFrag and CameraSettingFrag.
     */
    @Override public Fragment createSystemSettingFrag(){ return new SystemSettingFrag_ib01(); }
    @Override public Fragment createCameraSettingFrag(){ return new CameraSettingFrag_ib01(); }

    @Override public boolean safeDriveGuideInSystemSetting(){ return false; }
    @Override public boolean supportsLiveGuidelines(){ return false; }

    /**
     * Parking, time zone, speed unit and MICOM version all override base defaults of true;
     * IB01AuMenu also lists no parking entries.
     */
    @Override public boolean supportsParking(){ return false; }
    @Override public boolean supportsTimeZone(){ return false; }
    @Override public boolean supportsSpeedUnit(){ return false; }
    @Override public boolean supportsMicomVersion(){ return false; }
    /**
     * Same MemoryPartitionInfoIB01.getInstance() source as IB01Function, not the normal partition
     * info.
     */
    @Override public MemoryPartitionInfo getPartitionInfo(){ return MemoryPartitionInfoIB01.getInstance(); }
    @Override public boolean supportsLedAlwaysOn(){ return true; }

    @Override public boolean supportsSpeedStamp(){ return true; }
    
    /**
     * Both menus are hidden, overriding the base default of true.
     */
    @Override public boolean showsSettingMenuSafeDriving(){ return false; }
    @Override public boolean showsSettingMenuRecord(){ return false; }


}

/*
 * Capability set that ModelFunction.setModel installs for both F770 and FA700; it turns on speed
 * stamp, dual LDWS, time-lapse parking and super night vision, and turns off motion on/off.
 */
package com.jaltato.dashcam.model.function;

public class F770Function extends ModelFunction {
    @Override public boolean supportsSpeedStamp(){ return true; }

    /**
     * Goes with F770Menu, which swaps the parking motion entry at index 3 for parking video.
     */
    @Override public boolean showsParkingVideoRatherThanParkingMotion(){
        // see F770Menu
        return true;
    }

    @Override public boolean supportsDualLdws(){ return true; }
    @Override public boolean supportsMotionOnoff(){ return false; }
    @Override public boolean supportsTimeLapseParkingMode(){ return true; }

    @Override public boolean supportsSuperNightVision(){ return true; }
}

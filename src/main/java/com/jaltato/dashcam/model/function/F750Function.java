/*
 * Keeps every ModelFunction default except speed stamp, which it turns on for the F750.
 */
package com.jaltato.dashcam.model.function;

public class F750Function extends ModelFunction {
    @Override public boolean supportsSpeedStamp(){ return true; }
}

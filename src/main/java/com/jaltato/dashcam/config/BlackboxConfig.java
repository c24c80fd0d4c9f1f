/*
 * Abstract base for camera config classes; holds only a class-name log tag.
 */
package com.jaltato.dashcam.config;

public abstract class BlackboxConfig {
    protected static final String TAG = BlackboxConfig.class.getSimpleName();
}

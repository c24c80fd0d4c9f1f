package com.jaltato.dashcam.common;

import com.jaltato.dashcam.amba.protocol.Enums;

/**
 * Configures flavor, 
 * which app version does this app intent to support ?
 */
public class FlavorConfig {
	
	/**
	 * The default camera model
	 */
	public static final Enums.AmbaModel DEFAULT_MODEL = Enums.AmbaModel.F770;
}

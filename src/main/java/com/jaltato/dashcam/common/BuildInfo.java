package com.jaltato.dashcam.common;

// TODO: Change this to enum
public class BuildInfo {
	/**
	 * Compile-time constants are inlined into the code that reads them.
	 */
	public static final String SVN_REVISION = "LOCAL";
	public static final String BUILD_DATE = "LOCAL";
	public static final String BUILD_NUMBER = "LOCAL";
}

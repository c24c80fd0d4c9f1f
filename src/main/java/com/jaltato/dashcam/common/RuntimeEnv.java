/*
 * Keeps process-wide runtime settings in a lazily created singleton. The first getInstance call
 * uses its Context to open the default shared preferences, convert the slide-menu width to pixels,
 * set the local config and log paths, and load the app font. The popup-disable flag is the only
 * persisted setting: savePref writes it back, and isPopupDisabled rereads it on every query. The
 * live-view URL lives in memory only.
 */
package com.jaltato.dashcam.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import com.jaltato.dashcam.util.Logger;

/**
 * Runtime environment context object.
 * No lifecycle (start, stop) protocol support, 
 * so you may need to implement this by yourself in your host component.
 * 
 * Use getter to access runtime environment state,
 * use setter to modify runtime environment state
 */
public class RuntimeEnv {

	private static final String TAG = "RuntimeEnv";
	
	///////////////////// SharedPreference Keys /////////////////////
	private static final String PREF_POPUP_ADAS_AND_RECORDING = "popup_adas_and_rec";
	private static final String PREF_SAVED_SSID = "saved_ssid";
	private static final String PREF_SAVED_BSSID = "saved_bssid";
	
	private static RuntimeEnv mInstance = null;
	
	private SharedPreferences mPref = null;
	
	private boolean mPopupAdasAndRecording = false;

	private Typeface mTypeface = null;
	private String mLiveviewUrl = null;
	private String mExtSdRoot = null;
	/**
	 * Fallback used only until init replaces it with the converted pixel width.
	 */
	private int mMenuSlideWidth = 300;
	
	/**
	 * Replaced in init by a path under the app's private files directory.
	 */
	private String mLocalConfig = "/sdcard/setup.cfg";
	
	private String mLogDir = null;
	
	private RuntimeEnv() {}
	
	/**
	 * The Context is used only on the first call. Later calls ignore it and return the same
	 * instance.
	 */
	public static RuntimeEnv getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new RuntimeEnv();
			mInstance.init(context);
		}
		return mInstance;
	}
	
	private void init(Context context) {
		mPref = PreferenceManager.getDefaultSharedPreferences(context);
		loadPreference();
		
		// Converts 305 dip to pixels for this display. At density 1.5 the result is 457.5, which
		// the int cast truncates to 457.
		mMenuSlideWidth = (int) TypedValue.applyDimension(
    			TypedValue.COMPLEX_UNIT_DIP, 
    			Definition.LEFT_MENU_OPEN_WIDTH_IN_DIP, 
    			context.getResources().getDisplayMetrics());
		
		mLocalConfig = context.getFilesDir() + "/setup.cfg";
	
		mLogDir = Environment.getExternalStorageDirectory() + "/tiger_log";
		
		mTypeface = Typeface.createFromAsset(context.getAssets(), "tw-font.ttf");
	}
	
	private void loadPreference() {
		// Returns false when the key has never been written.
		mPopupAdasAndRecording = mPref.getBoolean(PREF_POPUP_ADAS_AND_RECORDING, false);
	}
	
	public void savePref() {
		SharedPreferences.Editor editor = mPref.edit();
		editor.putBoolean(PREF_POPUP_ADAS_AND_RECORDING, mPopupAdasAndRecording);
		// commit writes synchronously and returns only after the preference is stored.
		editor.commit();
	}
	
	
	public String getLogDir()
	{
		return mLogDir;
	}
	
	public int getSlideMenuWidth() {
		return mMenuSlideWidth;
	}
	
	public String getLiveviewUrl() {
		return mLiveviewUrl;
	}
	
	public void setLiveviewUrl(String url) {
		mLiveviewUrl = url;
	}
	
	public Typeface getTypeface() {
		return mTypeface;
	}
	
	public void setSsid(String _ssid, String _bssid) {
		// Persists nothing for the SSID or BSSID; it only rewrites the popup flag and logs the two
		// values.
		savePref();

		Logger.d(TAG, "SSID=" + _ssid + ", " + "BSSID=" + _bssid+" saved");

	}
	
	/**
	 * Disabled popups, control in user preference
	 */
	public static enum DisabledPopup {
		ADAS_AND_RECORDING
	}
	
	public void setPopupDisable(DisabledPopup flag, boolean disabled) {
		switch (flag) {
		case ADAS_AND_RECORDING:
			mPopupAdasAndRecording = disabled;
			savePref();
			break;
		default:
			break;
		}
	}
	
	public boolean isPopupDisabled(DisabledPopup flag) {
		loadPreference(); // Reload to sense external changes
		boolean disabled = false;
		switch (flag) {
		case ADAS_AND_RECORDING:
			disabled = mPopupAdasAndRecording;
			break;
		default:
			break;
		}
		return disabled;
	}
	
	public String getLocalConfigPath() {
		return mLocalConfig;
	}
}

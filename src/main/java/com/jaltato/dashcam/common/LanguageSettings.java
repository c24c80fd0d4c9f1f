package com.jaltato.dashcam.common;

import android.content.Context;

import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.amba.core.AmbaRemoteStatus;
import com.jaltato.dashcam.util.Logger;

public class LanguageSettings {
	
	private static final String TAG = "LanguageSettings";
	
	private static final String LANGUAGE_DIRECTORY = "/tmp/fuse_d/SETTING/lang";

	/**
	 * Loads the camera's languages from the cached system status for UI display.
	 */
	public static LanguageItem[] loadSystemLanguages(Context context) {
		AmbaRemoteStatus.System s = AmbaConnection.getInstance().getCachedSystemStatus();
		LanguageItem[] languages = new LanguageItem[s.languages.length];
		int i = 0;
		for (String languageCode : s.languages) {
			// The position in the camera's list becomes the item's value, so the order of
			// s.languages must be kept for values to match the camera.
			LanguageItem item = createLanguageItem(i, languageCode, context);
			languages[i] = item;
			i++;
		}
		return languages;
	}
	
	/**
	 * Factory method for creating a language item with its localized title.
	 */
	protected static LanguageItem createLanguageItem(final int ambaValue, final String languageCode, Context context) {
		LanguageItem item = new LanguageItem(languageCode, ambaValue);
		item.title = Languages.getTitleForCode(item.code, context);
		Logger.d(TAG, "Adding MenuId: " + item.toString());
		return item;
	}

	/** Encapsulates values for the Language menu options (translated). */
	public static class LanguageItem {
		public String title;
		public String code;
		public int value;
		
		public LanguageItem(String languageCode, int ambaValue) {
			this.code = languageCode;
			this.value = ambaValue;
		}
		
		@Override
		public String toString() {
			return "LanguageItem:" + code + "/" + value + "/" + title;
		}
	}
	
}

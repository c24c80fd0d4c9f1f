/*
 * Builds the dashcam system settings screen from a per-fragment working copy of the device
 * settings, and writes each user change back into that copy. onCreateView fills each selector from
 * the copy, hides rows that ModelFunction says the model does not support, and attaches a listener
 * that stores the new value through a set_ method on the copy. The inherited save logic later
 * sends the copy to the device. onResume polls GPS status when time sync is supported, and the
 * sync button is enabled only while GPS is not connected. onLanguageChange and
 * setSafeDrivingPreference are empty hooks that subclasses fill in.
 */
package com.jaltato.dashcam.fragment.tiger;

import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.amba.core.AmbaRemoteStatus;
import com.jaltato.dashcam.amba.core.AmbaSetting;
import com.jaltato.dashcam.amba.protocol.AmbaResultListener;
import com.jaltato.dashcam.common.LanguageSettings;
import com.jaltato.dashcam.common.Util;
import com.jaltato.dashcam.common.widget.CheckPreference;
import com.jaltato.dashcam.common.widget.RadioSelector;
import com.jaltato.dashcam.common.widget.SecurityLedSelector;
import com.jaltato.dashcam.common.widget.StepSelect;
import com.jaltato.dashcam.common.widget.TimeZoneSelector;
import com.jaltato.dashcam.config.F750Config.Define.LcdAutoOffTime;
import com.jaltato.dashcam.config.F750Config.Define.SpeedUnit;
import com.jaltato.dashcam.model.function.ModelFunction;
import com.jaltato.dashcam.util.Logger;

public class SystemSettingFrag extends TigerConfigSubFragment {

	private static final String							TAG								= "SystemSettingFrag";
	private static final int							ANIMATION_DURATION 				= 1000;

	/**
	 * Maps step index to device volume code: a StepSelect step index is the index into this array,
	 * and its values double as the step labels, so step 2 shows "2" and stores 0x0002.
	 */
	private int[] 										mVoiceVolumeArray				= {0x0000, 0x0001, 0x0002,
																									0x0003};
	/**
	 * Maps step index to brightness code, in the same order as the dark, normal and bright labels
	 * set in onCreateView.
	 */
	private int[] 										mBrightnessValues				= {0x0000, 0x0001, 0x0002};

	/**
	 * Loaded in onCreateView; getCurrentLanguageCode loops over this array, so it needs
	 * onCreateView to have run first.
	 */
	protected LanguageSettings.LanguageItem[]			languageItems;
	protected CheckPreference							mSafedriveGuide;
	protected View										mTimeSync;

	private RadioSelector								mDeviceLanguage;
	private StepSelect									mDeviceVolume;
	private StepSelect									mLcdBrightness;
	private RadioSelector								mLcdAutoOff;
	private SecurityLedSelector							mSecurityLed;
	private CheckPreference								mDaylightSavingTime;
	private Button 										mSyncBtn;
	private TimeZoneSelector							mTimeZone;
	private RadioSelector								mSpeedUnit;
	private CheckPreference								mSpeedStamp;

	/**
	 * Holds the copy's language as read when the view was built, before any user change.
	 */
	private int											languageValueOnInit;

	/**
	 * Stores the chosen language in the working copy, then calls the onLanguageChange hook. It
	 * writes mSetting directly, which relies on getSetting() in onCreateView having already
	 * created the copy.
	 */
	private RadioSelector.OnValueChanged				mLanguageChanged				= new RadioSelector.OnValueChanged() {
																							@Override
																							public void onIntValueChanged(
																									final int newtag) {
																								Logger.d(
																										TAG,
																										"New value:"
																												+ newtag);
																								mSetting.set_cur_language(
																										newtag);
																								onLanguageChange();
																							}
																						};

	private StepSelect.OnProgressChanged				DeviceVolumeChanged				= new StepSelect.OnProgressChanged() {

																							@Override
																							public void onProgressChanged(
																									final int progress) {

																								final AmbaSetting setting = getSetting();
																								// Progress 0 gives volume 0 and voice-ment flag
																								// 0x00; progress 3 gives volume 3 and flag 0x01, so
																								// any non-zero volume turns the voice-ment flag on.
																								final int volume = mVoiceVolumeArray[progress];
																								setting.set_audio_ment_volume(
																										volume);
																								setting.set_voice_ment(
																										(volume > 0) ? 0x01
																												: 0x00);

																							}
																						};
	private StepSelect.OnProgressChanged				LcdBrightnessChanged			= new StepSelect.OnProgressChanged() {
																							@Override
																							public void onProgressChanged(
																									final int progress) {
																								final AmbaSetting setting = getSetting();
																								// Progress runs 0 to 2, one per entry of
																								// mBrightnessValues; 1 stores 0x0001, the normal
																								// level.
																								final int brightness = mBrightnessValues[progress];
																								setting.set_lcd_brightness(
																										brightness);

																							}
																						};

	private RadioSelector.OnValueChanged				mLcdAutoOffChanged				= new RadioSelector.OnValueChanged() {
																							@Override
																							public void onIntValueChanged(
																									final int newtag) {
																								// The tag is the LcdAutoOffTime constant given to
																								// the chosen item, stored unchanged as the timer
																								// value.
																								getSetting().set_lcd_off_timer(
																										newtag);
																							}
																						};

	private RadioSelector.OnValueChanged				mSecurityLedChanged				= new RadioSelector.OnValueChanged() {
																							@Override
																							public void onIntValueChanged(
																									final int newtag) {
																								// The tag is one of the LED mode codes 0x00 to 0x04
																								// given to the items in onCreateView.
																								getSetting().set_security_led_mode(
																										newtag);
																							}
																						};

	private TimeZoneSelector.OnTimeZoneValueChanged		mTimeZoneChanged				= new TimeZoneSelector.OnTimeZoneValueChanged() {

																							@Override
																							public void onValueChanged(
																									final int newtag) {
																								// The tag from the time zone selector is stored
																								// unchanged as the GMT offset.
																								getSetting().set_gmt_offset(
																										newtag);
																							}
																						};

	private CompoundButton.OnCheckedChangeListener		mDaylightSavingTimeChanged 		= new CompoundButton.OnCheckedChangeListener() {

																							@Override
																							public void onCheckedChanged(
																									final CompoundButton buttonView,
																									final boolean isChecked) {
																								// Checked stores 1 and unchecked stores 0;
																								// onCreateView shows any non-zero value as checked.
																								getSetting().set_daylight_offset(
																										isChecked ? 1
																												: 0);

																							}
																						};

	private View.OnClickListener						mOnBtnTimeSync 					= new View.OnClickListener() {
																							@Override
																							public void onClick(
																									final View v) {
																								// The progress overlay stays up until syncTime
																								// reports back and is hidden on success and on
																								// failure alike; the result itself is not shown.
																								showFullProgress();
																								final AmbaConnection ambaConn = AmbaConnection.getInstance();
																								ambaConn.syncTime(
																										new AmbaResultListener() {
																											@Override
																											public void onResult(
																													final boolean succ) {
																												hideFullProgress();
																											}
																										});

																							}
																						};

	private RadioSelector.OnValueChanged				mSpeedUnitChanged				= new RadioSelector.OnValueChanged() {
																							@Override
																							public void onIntValueChanged(
																									final int newtag) {
																								// The tag is SpeedUnit.KPH or SpeedUnit.MPH, as
																								// given to the two items in onCreateView.
																								getSetting().set_speed_unit_format(
																										newtag);
																							}
																						};

	private CompoundButton.OnCheckedChangeListener		mSpeedStampChanged 				= new CompoundButton.OnCheckedChangeListener() {

																							@Override
																							public void onCheckedChanged(
																									final CompoundButton buttonView,
																									final boolean isChecked) {
																								// Stored as 1 or 0; the row only has this listener
																								// when the config structure version allows the speed
																								// stamp.
																								getSetting().set_speed_stamp(
																										isChecked ? 1
																												: 0);
																							}
																						};

	protected CompoundButton.OnCheckedChangeListener	mSafedriveGuideChanged			= new CompoundButton.OnCheckedChangeListener() {

																							@Override
																							public void onCheckedChanged(
																									final CompoundButton buttonView,
																									final boolean isChecked) {
																								// Written as 0x01 or 0x00 to match the == 0x01 test
																								// used when the box is filled.
																								getSetting().set_enable_driving_guide(
																										isChecked ? 0x01
																												: 0x00);
																							}
																						};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base onCreate has already set up the buttons; this only adds the title when a title
		// bar exists.
		if (mTitlebar != null) {
			mTitlebar.setTitle(R.string.pref_name_system_setting);
		}
	}


	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The layout is inflated without attaching to the container; the fragment adds the
		// returned view itself.
		final View view = inflater.inflate(R.layout.frag_setting_tiger_system, container, false);

		mDeviceLanguage = (RadioSelector) view.findViewById(R.id.setting_device_language);
		mDeviceVolume = (StepSelect) view.findViewById(R.id.setting_device_volume);
		mLcdBrightness = (StepSelect) view.findViewById(R.id.setting_lcd_brightness);
		mLcdAutoOff = (RadioSelector) view.findViewById(R.id.setting_lcd_auto_off);
		mSecurityLed = (SecurityLedSelector) view.findViewById(R.id.setting_security_led);

		// The first getSetting() call here creates the working copy that every listener in this
		// class edits.
		final AmbaSetting setting = getSetting();
		final Resources resources = getResources();
		final ModelFunction function = ModelFunction.get();
		final String[] security_led_labels = resources.getStringArray(R.array.common_security_led_array);
		final String[] security_led_sub_labels = resources.getStringArray(R.array.common_security_led_sub_array);


		languageItems = LanguageSettings.loadSystemLanguages(getActivity());

		// Each loaded language becomes one radio item keyed by its value, so the device's language
		// code selects the matching item.
		for (final LanguageSettings.LanguageItem languageItem : languageItems) {
			Logger.v(TAG, "Adding Language Item: " + languageItem);
			mDeviceLanguage.addItem(new RadioSelector.ItemInfo(languageItem.title, languageItem.value));
		}

		languageValueOnInit = setting.get_cur_language();
		// The selector gets its value before the change listener is attached; the same order is
		// kept for each control below.
		mDeviceLanguage.setIntValue(setting.get_cur_language());
		mDeviceLanguage.setChangeListener(mLanguageChanged);

		mDeviceVolume.setStepCount(mVoiceVolumeArray.length);
		mDeviceVolume.setCenterTextVisible(true);
		// Four fixed labels, "0" to "3", taken from the array; they must stay in step with
		// mVoiceVolumeArray's length.
		mDeviceVolume.setStepString(new String[] {
				String.valueOf(mVoiceVolumeArray[0]),
				String.valueOf(mVoiceVolumeArray[1]),
				String.valueOf(mVoiceVolumeArray[2]),
				String.valueOf(mVoiceVolumeArray[3])
		});
		mDeviceVolume.setListener(DeviceVolumeChanged);
		// When the voice-ment flag is off, the copy's volume is forced to 0 so the slider shows
		// step 0. This edits the working copy, so a stored volume of 2 with the flag off leaves
		// the copy different from the device, and it is saved on leaving.
		if (setting.get_voice_ment() != 0x01) {
			setting.set_audio_ment_volume(0);
		}

		// Progress is the array index whose value equals the stored volume.
		mDeviceVolume.setProgress(Util.getIndexByValue(mVoiceVolumeArray, setting.get_audio_ment_volume()));
		// Without brightness support the row is hidden, and the copy keeps the brightness read
		// from the device.
		if (function.supportsLCDBrightness()) {
			mLcdBrightness.setStepCount(mBrightnessValues.length);
			mLcdBrightness.setCenterTextVisible(true);
			mLcdBrightness.setStepString(new String[] { resources.getString(R.string.common_dark),
					resources.getString(R.string.common_bright_normal), resources.getString(R.string.common_bright) });
			mLcdBrightness.setListener(LcdBrightnessChanged);
			mLcdBrightness.setProgress(Util.getIndexByValue(mBrightnessValues, setting.get_lcd_brightness()));
		}
		else {
			mLcdBrightness.setVisibility(View.GONE);
		}


		if (function.supportsLCDAutoOff()) {
			final String[] lcd_auto_off_labels = resources.getStringArray(R.array.common_lcd_auto_off_array);
			// Labels are taken by position from the auto-off string array, so that array needs at
			// least three entries in this order.
			mLcdAutoOff.addItem(new RadioSelector.ItemInfo(lcd_auto_off_labels[0], LcdAutoOffTime.LCD_OFF_TIME_30SEC));
			mLcdAutoOff.addItem(new RadioSelector.ItemInfo(lcd_auto_off_labels[1], LcdAutoOffTime.LCD_OFF_TIME_10MIN));
			mLcdAutoOff.addItem(new RadioSelector.ItemInfo(lcd_auto_off_labels[2], LcdAutoOffTime.LCD_OFF_TIME_0));

			mLcdAutoOff.setIntValue(setting.get_lcd_off_timer());
			mLcdAutoOff.setChangeListener(mLcdAutoOffChanged);
		}
		else {
			mLcdAutoOff.setVisibility(View.GONE);
		}

		// Two looping two-frame animations, each frame shown for ANIMATION_DURATION ms, so one
		// cycle takes 2000 ms. Both are built whichever LED branch runs.
		final AnimationDrawable security_led_mode1_aniamtion = new AnimationDrawable();
		final AnimationDrawable security_led_mode2_aniamtion = new AnimationDrawable();
		security_led_mode1_aniamtion.setOneShot(false);
		security_led_mode2_aniamtion.setOneShot(false);
		security_led_mode1_aniamtion.addFrame(getResources().getDrawable(R.drawable.popup_led_mode1_1), ANIMATION_DURATION);
		security_led_mode1_aniamtion.addFrame(getResources().getDrawable(R.drawable.popup_led_mode1_2), ANIMATION_DURATION);
		security_led_mode2_aniamtion.addFrame(getResources().getDrawable(R.drawable.popup_led_mode2_1), ANIMATION_DURATION);
		security_led_mode2_aniamtion.addFrame(getResources().getDrawable(R.drawable.popup_led_mode2_2), ANIMATION_DURATION);
		if (function.supportsSecurityLEDModes()) {

			// Labels and sub-labels are indexed by position. The not-use entry always uses index
			// 4, even when index 3 is skipped, so both arrays need five entries.
			mSecurityLed.addItem(new SecurityLedSelector.LedItemInfo(security_led_labels[0], security_led_sub_labels[0], 0x01, security_led_mode1_aniamtion));
			mSecurityLed.addItem(new SecurityLedSelector.LedItemInfo(security_led_labels[1], security_led_sub_labels[1], 0x02, security_led_mode2_aniamtion));
			mSecurityLed.addItem(new SecurityLedSelector.LedItemInfo(security_led_labels[2], security_led_sub_labels[2], 0x03, null));

			// Always-on mode 0x04 is offered only on models that support it.
			if(function.supportsLedAlwaysOn()){
				mSecurityLed.addItem(new SecurityLedSelector.LedItemInfo(security_led_labels[3], security_led_sub_labels[3], 0x04, null));//always on.
			}

			mSecurityLed.addItem(new SecurityLedSelector.LedItemInfo(security_led_labels[4], security_led_sub_labels[4], 0x00, null));//not use
		}
		else {
			// Models without LED modes get two choices with no sub-labels: blink (0x01, shown with
			// the mode 2 animation) and off (0x00).
			final String led_bilnk_label = resources.getString(R.string.led_blink);
			final String led_not_use_label = resources.getString(R.string.common_not_use);

			mSecurityLed.addItem(new SecurityLedSelector.LedItemInfo(led_bilnk_label, "", 0x01, security_led_mode2_aniamtion));//blink
			mSecurityLed.addItem(new SecurityLedSelector.LedItemInfo(led_not_use_label, "", 0x00, null));//not use

		}
		// Set after all items exist, so the stored mode code can be matched against them.
		mSecurityLed.setIntValue(setting.get_security_led_mode());
		mSecurityLed.setChangeListener(mSecurityLedChanged);

		// Both views are looked up whatever the model supports, because enableSyncButton changes
		// their enabled state even when they are hidden.
		mTimeZone = (TimeZoneSelector) view.findViewById(R.id.setting_time_zone);
		mDaylightSavingTime = (CheckPreference) view.findViewById(R.id.setting_daylight_saving_time);
		if (function.supportsTimeZone()) {
			mTimeZone.setChangeListener(mTimeZoneChanged);
			mTimeZone.setValue(setting.get_gmt_offset());

			mDaylightSavingTime.setChangeListener(mDaylightSavingTimeChanged);
			// Any non-zero daylight offset shows as checked, but a change writes back only 0 or 1.
			mDaylightSavingTime.setChecked(setting.get_daylight_offset() != 0);
		}
		else {
			mTimeZone.setVisibility(View.GONE);
			mDaylightSavingTime.setVisibility(View.GONE);
		}

		mTimeSync = view.findViewById(R.id.setting_sync_time);
		// mSyncBtn is assigned only in this branch; onResume reaches it through requestGpsInfo
		// under the same supportsTimeSync check.
		if (function.supportsTimeSync()) {
			mTimeSync.setVisibility(View.VISIBLE);
			mSyncBtn = (Button) view.findViewById(R.id.btn_setting_sync_time);
			mSyncBtn.setOnClickListener(mOnBtnTimeSync);
		}
		else {
			mTimeSync.setVisibility(View.GONE);
		}

		mSpeedUnit = (RadioSelector) view.findViewById(R.id.setting_speed_unit);
		if (function.supportsSpeedUnit()) {
			final String[] speed_unit_labels = resources.getStringArray(R.array.common_speed_unit_array);
			mSpeedUnit.addItem(new RadioSelector.ItemInfo(speed_unit_labels[0], SpeedUnit.KPH));
			mSpeedUnit.addItem(new RadioSelector.ItemInfo(speed_unit_labels[1], SpeedUnit.MPH));

			mSpeedUnit.setIntValue(setting.get_speed_unit_format());
			mSpeedUnit.setChangeListener(mSpeedUnitChanged);
		}
		else {
			mSpeedUnit.setVisibility(View.GONE);
		}

		mSpeedStamp = (CheckPreference) view.findViewById(R.id.setting_speed_stamp);
		if (function.supportsSpeedStamp()) {
			// The speed stamp needs a config structure version of at least hex 10015, which is
			// 65557. For example, version 0x10014 hides the row even on a model that supports the
			// feature.
			final int cfg_struct_version = setting.get_cfg_struct_version();
			final int speed_stamp_ver_code = Integer.parseInt("10015", 16);
			if (cfg_struct_version < speed_stamp_ver_code) {
				mSpeedStamp.setVisibility(View.GONE);
			}
			else {
				mSpeedStamp.setVisibility(View.VISIBLE);
				final boolean on = setting.get_speed_stamp() != 0;
				mSpeedStamp.setChecked(on);
				mSpeedStamp.setChangeListener(mSpeedStampChanged);
			}
		}
		else {
			mSpeedStamp.setVisibility(View.GONE);
		}

		mSafedriveGuide = (CheckPreference) view.findViewById(R.id.setting_safedrive_guide);
		if (function.safeDriveGuideInSystemSetting()) {
			mSafedriveGuide.setEnabled(true);
			mSafedriveGuide.setChangeListener(mSafedriveGuideChanged);
			// The box is checked only for exactly 0x01. setSafeDrivingPreference then lets a
			// subclass override the state set here.
			mSafedriveGuide.setChecked(setting.get_enable_driving_guide() == 0x01);
			setSafeDrivingPreference();
		}
		else {
			mSafedriveGuide.setVisibility(View.GONE);
		}

		// Runs after every row is built, so the typeface reaches all added items.
		mActivity.applyTypefaceRecursive((ViewGroup) view);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Uses the same gate as the sync button setup, because mSyncBtn only exists when time sync
		// is supported.
		if (ModelFunction.get().supportsTimeSync()) {
			requestGpsInfo();
		}
	}

	/**
	 * Shows the progress overlay, asks the connection to refresh GPS status, then reads the cached
	 * status in the callback. If no status is cached, the controls keep their current state.
	 */
	private void requestGpsInfo() {
		final AmbaConnection ambaConn = AmbaConnection.getInstance();
		showFullProgress();
		ambaConn.updateGpsStatus(new AmbaResultListener() {
			@Override
			public void onResult(final boolean succ) {
				hideFullProgress();
				// The cached status is read whether or not the refresh succeeded.
				final AmbaRemoteStatus.Gps recentGpsInfo = ambaConn.getCachedGpsStatus();
				if (recentGpsInfo == null) {
					Logger.w(TAG, "No Recent GPS Info");
					return;
				}
				Logger.v(TAG, "Gps connection=" + recentGpsInfo.connection);
				// lock is true when GPS is not connected. Then manual sync is allowed and time
				// zone and daylight saving are locked; with GPS connected it is the reverse.
				final boolean lock = (recentGpsInfo.connection != AmbaRemoteStatus.Gps.Connection.Connected);
				enableSyncButton(lock);
			}
		});
	}

	/**
	 * The sync button and the two manual time controls are always put in opposite enabled states.
	 */
	private void enableSyncButton(final boolean enabled) {
		mSyncBtn.setEnabled(enabled);
		mTimeZone.setEnabled(!enabled);
		mDaylightSavingTime.setEnabled(!enabled);
	}

	/**
	 * Looks up the code of the item whose value matches the copy's language. With no match it
	 * returns "en", and since the loop does not stop at a match, the last matching item wins.
	 */
	protected String getCurrentLanguageCode() {
		final AmbaSetting setting = getSetting();
		final int curLang = setting.get_cur_language();
		String lang = "en";
		for (final LanguageSettings.LanguageItem item : languageItems) {
			if (item.value == curLang) {
				lang = item.code;
			}
		}
		return lang;
	}

	/**
	 * Hook run after each language change; it does nothing here.
	 */
	protected void onLanguageChange() {
	}

	/**
	 * Hook run at the end of the safe-drive setup in onCreateView; it does nothing here.
	 */
	protected void setSafeDrivingPreference() {
	}

	/**
	 * Puts the selector back on the language currently held in the working copy.
	 */
	protected void cancelLanguage() {
		final int prevLang = mSetting.get_cur_language();
		mDeviceLanguage.setIntValue(prevLang);
	}
}

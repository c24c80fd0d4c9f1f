/*
 * Builds the record settings screen and writes each user change to the device settings object
 * returned by getSetting(). onCreateView inflates the layout, finds each control, fills its step
 * labels, sets its position from the stored value and attaches a listener that writes the mapped
 * value back. ModelFunction flags decide which controls appear: models with time-lapse parking get
 * a three-way parking selector, other models get an on/off checkbox. setParkingModeUse is the
 * shared step that stores the parking mode and enables or disables the parking-dependent controls.
 * Both parking listeners call it, and so does the end of onCreateView. The int arrays map a slider
 * step index to the device value, and Util.getIndexByValue maps a stored value back to a step.
 */
package com.jaltato.dashcam.fragment.tiger;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.amba.core.AmbaSetting;
import com.jaltato.dashcam.common.Util;
import com.jaltato.dashcam.common.dialog.DialogBase;
import com.jaltato.dashcam.common.dialog.MessageDialog;
import com.jaltato.dashcam.common.widget.CheckPreference;
import com.jaltato.dashcam.common.widget.RadioSelector;
import com.jaltato.dashcam.common.widget.StepSelect;
import com.jaltato.dashcam.config.F750Config.Define.ParkingMode;
import com.jaltato.dashcam.model.function.ModelFunction;
import com.jaltato.dashcam.util.Logger;

public class RecSettingFrag extends TigerConfigSubFragment {
	private static final String TAG = "RecSettingFrag";

	/**
	 * Shared by the driving and parking shock sliders: step index maps to value index+1, so the
	 * leftmost "very insensitive" step writes 1 and the rightmost writes 5.
	 */
	private int[] mSensitivityValues = {1, 2, 3, 4, 5};
	/**
	 * Only three motion steps, so the middle "normal" step writes 3. 0 is not in this array
	 * because mMotionUseChanged writes 0 to mean motion detection is off.
	 */
	private int[] mMotionSensitivity = {1, 3, 5};

	/**
	 * Identity mapping from eight steps to 0..7. The voltage labels are attached in onCreateView,
	 * so step 4 ("12V") writes 4.
	 */
	private int[] mVoltage12 = {0, 1, 2, 3, 4, 5, 6, 7};
	private int[] mVoltage24 = {0, 1, 2, 3, 4, 5, 6, 7};
	/**
	 * Dark, normal and bright steps write 0, 1 and 2.
	 */
	private int[] mBrightnessValues = {0, 1, 2};

	private StepSelect mDriveSensitivity;
	private CheckPreference mUseParkingmode;
	private StepSelect mParkingSensitivity;
	private StepSelect mFrontBright;
	private CheckPreference mUseNightVision;
	private RadioSelector mRecStopTimer;
	private StepSelect mStopVoltage12;
	private StepSelect mStopVoltage24;
	private CheckPreference mUseMotionDetection;
	private StepSelect mMotionDetectSensitivity;
	/**
	 * Cleared at the start of onCreateView and set at its end. Only mMotionUseChanged checks it,
	 * so it can ignore callbacks raised while the initial state is being applied.
	 */
	private boolean initialized;
    private RadioSelector mParkingModeSelector;
    private int[] mParkingModeValues = {2, 1, 0};

	/**
	 * The progress value indexes mSensitivityValues directly, so the slider's step count must
	 * equal the array length, which onCreateView sets.
	 */
	private StepSelect.OnProgressChanged mDriveSensitivityChanged = new StepSelect.OnProgressChanged() {
		@Override
		public void onProgressChanged(int progress) {
			getSetting().set_acceleration_sensor(mSensitivityValues[progress]);
		}
	};

    private CompoundButton.OnCheckedChangeListener mParkingmodeChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checkbox models store mode 1 for on and 0 for off. setParkingModeUse then updates
            // the dependent controls.
            setParkingModeUse(isChecked ? 1 : 0);
        }
    };

    private RadioSelector.OnValueChanged mParkingModeSelectChanged = new RadioSelector.OnValueChanged() {
        @Override
        public void onIntValueChanged(int value) {
            // The new mode is stored before the user confirms. The previous mode is kept so Cancel
            // can restore it.
            final int prevMode = setParkingModeUse(value);
            final boolean useMotDetection = (value == ParkingMode.MOTION_DETECT);
            mMotionDetectSensitivity.setEnabled(useMotDetection);

            // Turning parking mode off is applied without a confirmation dialog.
            if (value == ParkingMode.NOT_USE) {
                return;
            }

            // Every mode other than time-lapse falls back to the motion-detection warning text.
            int messageId = R.string.parking_mode_warning_motion_detection;
            if (value == ParkingMode.TIME_LAPSE) {
                messageId = R.string.parking_mode_warning_time_lapse;
            }

            final MessageDialog msgBox = new MessageDialog(mActivity);
            msgBox.setTitle(R.string.common_use_parking_mode);
            msgBox.setMainText(messageId);
            msgBox.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_cancel);
            msgBox.setButtonText(DialogBase.ButtonIndex.BUTTON_2, R.string.btn_confirm);
            msgBox.setListener(new DialogBase.DialogListener() {
                @Override
                public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex buttonIndex) {
                    // BUTTON_1 is labelled Cancel. It puts the selector, the stored mode and the
                    // motion slider's enabled state back to prevMode. Confirm changes nothing,
                    // because the new mode was already stored.
                    if (buttonIndex == DialogBase.ButtonIndex.BUTTON_1) {
                        mParkingModeSelector.setIntValue(prevMode);
                        setParkingModeUse(prevMode);
                        final boolean usePrevMot = (prevMode == ParkingMode.MOTION_DETECT);
                        mMotionDetectSensitivity.setEnabled(usePrevMot);
                    }
                    return true;
                }
            });
            msgBox.show();
        }
    };

	private StepSelect.OnProgressChanged mFrontBrightChanged = new StepSelect.OnProgressChanged() {
		@Override
		public void onProgressChanged(int progress) {
			Logger.v(TAG, "frontBrightChanged: "+progress+"/"+mBrightnessValues[progress]);
			Logger.v(TAG, "mBrightnessValues[0]: "+mBrightnessValues[0]);
			Logger.v(TAG, "mBrightnessValues[1]: "+mBrightnessValues[1]);
			Logger.v(TAG, "mBrightnessValues[2]: "+mBrightnessValues[2]);
			

			// The log lines above read all three array entries, which assumes the array keeps
			// exactly three values.
			getSetting().set_front_brightness(mBrightnessValues[progress]);
		}
	};

	private StepSelect.OnProgressChanged mParkingSensitivityChanged = new StepSelect.OnProgressChanged() {
		@Override
		public void onProgressChanged(int progress) {
			getSetting().set_parking_acceleration_sensor(mSensitivityValues[progress]);
		}
	};

	/**
	 * Attached only on models that support motion on/off and lack time-lapse parking.
	 */
	private CompoundButton.OnCheckedChangeListener mMotionUseChanged = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Ignores calls made before onCreateView finishes, so setting the initial check state
			// does not write to the device.
			if (!initialized) {
				Logger.v(TAG,"mMotionUse.Changed: Not setting before initialization");
				return;
			}
			AmbaSetting settings = getSetting();
			// Turning motion detection on re-sends the slider's current step, for example step 2
			// writes 5. Turning it off writes 0, which onCreateView reads back as disabled.
			if (isChecked) {
				mMotionDetectSensitivity.setEnabled(true);
				settings.set_parking_motion_sensitivity(mMotionSensitivity[mMotionDetectSensitivity.getProgress()]);
			} else {
				mMotionDetectSensitivity.setEnabled(false);
				settings.set_parking_motion_sensitivity(0);
			}
		}
	};

	private StepSelect.OnProgressChanged mMotionSensitivityChanged = new StepSelect.OnProgressChanged() {
		@Override
		public void onProgressChanged(int progress) {
			AmbaSetting settings = getSetting();

			Logger.w(TAG, "Sens:" + mMotionSensitivity[progress]);

			settings.set_parking_motion_sensitivity(mMotionSensitivity[progress]);
		}
	};

	private CompoundButton.OnCheckedChangeListener mNightVisionChanged = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			getSetting().set_parking_night_vision(isChecked ? 1 : 0);
		}
	};

	private RadioSelector.OnValueChanged mRecStopTimerChanged = new RadioSelector.OnValueChanged() {
		@Override
		public void onIntValueChanged(int value) {
			AmbaSetting settings = getSetting();
			Logger.v(TAG, "New value for RecStopTimer = " + value);
			// The value is the item's int, which is the hour count itself (6, 12, 24 or 48).
			settings.set_parking_time_limit(value);
		}
	};

	private StepSelect.OnProgressChanged mStopVoltage12Changed = new StepSelect.OnProgressChanged() {
		@Override
		public void onProgressChanged(int progress) {
			// As with the other sliders, progress must stay within the eight entries of
			// mVoltage12.
			getSetting().set_battery_12v_R_off(mVoltage12[progress]);
		}
	};

	private StepSelect.OnProgressChanged mStopVoltage24Changed = new StepSelect.OnProgressChanged() {
		@Override
		public void onProgressChanged(int progress) {
			getSetting().set_battery_24v_R_off(mVoltage24[progress]);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mTitlebar comes from the base class and must already exist when onCreate runs.
		mTitlebar.setTitle(R.string.pref_name_record_setting);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_setting_tiger_record, container, false);
		Resources resources = getResources();
		// Reset before any control is set up, so callbacks raised during setup see the fragment as
		// uninitialized.
		initialized = false;

        mDriveSensitivity = (StepSelect) view.findViewById(R.id.setting_drive_sensitivity);

		mUseParkingmode = (CheckPreference) view.findViewById(R.id.setting_use_parkingmode);
		mParkingSensitivity = (StepSelect) view.findViewById(R.id.setting_parking_shock_sensitivity);
		mUseMotionDetection = (CheckPreference) view.findViewById(R.id.setting_use_motion_detection);
		mUseNightVision = (CheckPreference) view.findViewById(R.id.setting_use_night_vision);
		mMotionDetectSensitivity = (StepSelect) view.findViewById(R.id.setting_motion_detect_sensitivity);

		mRecStopTimer = (RadioSelector) view.findViewById(R.id.setting_rec_stop_timer);

		mStopVoltage12 = (StepSelect) view.findViewById(R.id.setting_rec_stop_voltage_12);
		mStopVoltage24 = (StepSelect) view.findViewById(R.id.setting_rec_stop_voltage_24);

		mFrontBright = (StepSelect) view.findViewById(R.id.setting_fr_bright);
        mParkingModeSelector = (RadioSelector) view.findViewById(R.id.setting_use_parkingmode_selector);

        // Read once here. Every initial control position below comes from this object.
        final AmbaSetting setting = getSetting();
        final ModelFunction modelFunc = ModelFunction.get();

		/*
		 * settings
		 */
		// front bright
		if(modelFunc.frontBrightIsInRecordSetting())
		{
			mFrontBright.setVisibility(View.VISIBLE);

			String[] levelName = {
					resources.getString(R.string.common_dark),
					resources.getString(R.string.common_bright_normal),
					resources.getString(R.string.common_bright)
			};

			mFrontBright.setStepCount(mBrightnessValues.length);
			mFrontBright.setCenterTextVisible(true);
			mFrontBright.setStepString(levelName);
			mFrontBright.setListener(mFrontBrightChanged);
			// The step is found from the stored brightness value, for example stored 1 selects the
			// "normal" step.
			int index = Util.getIndexByValue(mBrightnessValues, setting.get_front_brightness());
			mFrontBright.setProgress(index);
		}
		else
		{
			mFrontBright.setVisibility(View.GONE);
		}

		// driving sensitivity
		String[] levelName = {
				resources.getString(R.string.common_very_insensitive),
				resources.getString(R.string.common_insensitive),
				resources.getString(R.string.common_sens_normal),
				resources.getString(R.string.common_sensitive),
				resources.getString(R.string.common_very_sensitive)
		};

		// The five labels in levelName are reused for the parking shock slider below.
		mDriveSensitivity.setStepCount(mSensitivityValues.length);
		mDriveSensitivity.setCenterTextVisible(true);
		mDriveSensitivity.setStepString(levelName);
		mDriveSensitivity.setListener(mDriveSensitivityChanged);
		mDriveSensitivity.setProgress(Util.getIndexByValue(mSensitivityValues, setting.get_acceleration_sensor()));

        // Parking mode use
        final int parkingMode = setting.get_parking_mode_set();
        // Time-lapse models replace the checkbox with a three-way selector, and the checkbox stays
        // hidden.
        if (modelFunc.supportsTimeLapseParkingMode()) {
            mParkingModeSelector.setVisibility(View.VISIBLE);
            mUseParkingmode.setVisibility(View.GONE);

            final String motMode = resources.getString(R.string.common_use_motion_detection);
            final String timeLapseMode = resources.getString(R.string.time_lapse);
            final String notUse = resources.getString(R.string.common_not_use);
            mParkingModeSelector.addItem(new RadioSelector.ItemInfo(motMode, ParkingMode.MOTION_DETECT));
            mParkingModeSelector.addItem(new RadioSelector.ItemInfo(timeLapseMode, ParkingMode.TIME_LAPSE));
            mParkingModeSelector.addItem(new RadioSelector.ItemInfo(notUse, ParkingMode.NOT_USE));

            // The value is set before the listener is attached, so the initial selection does not
            // store a mode or open the warning dialog.
            mParkingModeSelector.setIntValue(parkingMode);
            mParkingModeSelector.setChangeListener(mParkingModeSelectChanged);
        } else {
            mUseParkingmode.setVisibility(View.VISIBLE);
            mParkingModeSelector.setVisibility(View.GONE);

            String parkingModeComment = resources.getString(R.string.msg_parkingmode_comment);
            mUseParkingmode.setSubText(parkingModeComment);
            mUseParkingmode.setChangeListener(mParkingmodeChanged);
            // Only stored mode 1 shows as checked. Here the listener is attached first, so if
            // CheckPreference reports this change, setParkingModeUse writes back the same mode it
            // just read.
            mUseParkingmode.setChecked(parkingMode == 1);
        }

        // parking shock sensitivity
		mParkingSensitivity.setStepCount(mSensitivityValues.length);
		mParkingSensitivity.setCenterTextVisible(true);
		mParkingSensitivity.setStepString(levelName);
		mParkingSensitivity.setListener(mParkingSensitivityChanged);
		mParkingSensitivity.setProgress(Util.getIndexByValue(mSensitivityValues, setting.get_parking_acceleration_sensor()));

		// Motion detection
		mMotionDetectSensitivity.setStepCount(mMotionSensitivity.length);
		mMotionDetectSensitivity.setCenterTextVisible(true);
		String[] names = {
				resources.getString(R.string.common_insensitive),
				resources.getString(R.string.common_sens_normal),
				resources.getString(R.string.common_sensitive),
		};
		mMotionDetectSensitivity.setStepString(names);
		mMotionDetectSensitivity.setListener(mMotionSensitivityChanged);

        boolean motionUse = false;
        // Decides whether the motion slider starts enabled. On time-lapse models this depends only
        // on the parking mode. On on/off models it depends on the stored sensitivity being
        // non-zero. Other models hide the checkbox, and motionUse stays false.
        if (modelFunc.supportsTimeLapseParkingMode()) {
            mUseMotionDetection.setVisibility(View.GONE);
            motionUse = (parkingMode == ParkingMode.MOTION_DETECT);
            Logger.v(TAG, "ParkingMode=" + parkingMode + " EnablesMotSens=" + motionUse);
        } else if (modelFunc.supportsMotionOnoff()) {
			// motion onoff supported
			mUseMotionDetection.setChangeListener(mMotionUseChanged);

            motionUse = (setting.get_parking_motion_sensitivity() != 0);
			mUseMotionDetection.setChecked(motionUse);
        } else {
            mUseMotionDetection.setVisibility(View.GONE);
		}

        Logger.v(TAG, "(before)motionSensitivity=" + 3);
		int motionSensitivity = setting.get_parking_motion_sensitivity();
		Logger.v(TAG, "motionSensitivity=" + motionSensitivity);

		// When motion detection is off the stored value is 0, which has no step in
		// mMotionSensitivity.
		mMotionDetectSensitivity.setProgress(Util.getIndexByValue(mMotionSensitivity, motionSensitivity));
        // This enabled state is provisional, because the setParkingModeUse call below sets the
        // slider again.
        if (modelFunc.supportsMotionOnoff()) {
            mMotionDetectSensitivity.setEnabled(motionUse);
        } else {
            mMotionDetectSensitivity.setEnabled(true);
		}

		// Night vision
		boolean supportsNightVision = modelFunc.supportsSuperNightVision();
		if (supportsNightVision) {
			// The checkbox is set before its listener is attached, so restoring the state writes
			// nothing back.
			mUseNightVision.setChecked(setting.get_parking_night_vision() != 0);
			mUseNightVision.setChangeListener(mNightVisionChanged);
		} else
			mUseNightVision.setVisibility(View.GONE);

		// Record stop timer
		String hourFormat = resources.getString(R.string.format_n_hour);

		// Item values are hours. The stored time limit must equal one of 6, 12, 24 or 48 for an
		// item to be selected.
		mRecStopTimer.addItem(new RadioSelector.ItemInfo(String.format(hourFormat, 6), 6));
		mRecStopTimer.addItem(new RadioSelector.ItemInfo(String.format(hourFormat, 12), 12));
		mRecStopTimer.addItem(new RadioSelector.ItemInfo(String.format(hourFormat, 24), 24));
		mRecStopTimer.addItem(new RadioSelector.ItemInfo(String.format(hourFormat, 48), 48));

		int parkingTimerLimit = setting.get_parking_time_limit();
		Logger.v(TAG, "OffTimer=" + parkingTimerLimit);
		mRecStopTimer.setIntValue(parkingTimerLimit);
		mRecStopTimer.setChangeListener(mRecStopTimerChanged);

		// Stop Voltage
		mStopVoltage12.setStepCount(mVoltage12.length);
		mStopVoltage12.setCenterTextVisible(false);
		// Eight labels, one for each entry of mVoltage12, in the same order.
		mStopVoltage12.setStepString(new String[] { "11.6V", "11.7V", "11.8V", "11.9V",  "12V", "12.1V", "12.2V", "12.3V" });
		mStopVoltage12.setListener(mStopVoltage12Changed);
		mStopVoltage12.setProgress(Util.getIndexByValue(mVoltage12, setting.get_battery_12v_R_off()));

		mStopVoltage24.setStepCount(mVoltage24.length);
		mStopVoltage24.setCenterTextVisible(false);
		// The 24V labels climb in 0.2V steps over the same 0..7 index range.
		mStopVoltage24.setStepString(new String[] { "23.2V", "23.4V", "23.6V", "23.8V", "24V", "24.2V", "24.4V", "24.6V" });
		mStopVoltage24.setListener(mStopVoltage24Changed);
		mStopVoltage24.setProgress(Util.getIndexByValue(mVoltage24, setting.get_battery_24v_R_off()));

        // Runs after every control exists, because setParkingModeUse enables or disables most of
        // them. It also writes the stored mode back unchanged.
        setParkingModeUse(setting.get_parking_mode_set());

		// Applied last so that it covers every child view, including the radio items added above.
		mActivity.applyTypefaceRecursive((ViewGroup) view);
		// From here on, mMotionUseChanged writes user changes to the device.
		initialized = true;
		return view;
	}

    /**
     * @param mode Parking mode to set
     * @return Parking mode that was set before this call
     */
    private int setParkingModeUse(int mode) {
        AmbaSetting setting = getSetting();
        // Read before the write below so the caller receives the mode that was in effect.
        int lastParkingModeSet = setting.get_parking_mode_set();
        setting.set_parking_mode_set(mode);
        // Any mode except NOT_USE counts as on, so time-lapse enables the same controls as motion
        // detection.
        boolean on = mode != ParkingMode.NOT_USE;
        mParkingSensitivity.setEnabled(on);
        mUseMotionDetection.setEnabled(on);
        mUseNightVision.setEnabled(on);
        mRecStopTimer.setEnabled(on);
        mStopVoltage12.setEnabled(on);
        mStopVoltage24.setEnabled(on);

        ModelFunction modelFunc = ModelFunction.get();
        // The motion slider needs more than parking being on. Time-lapse models enable it only in
        // motion-detect mode. Checkbox models also need the motion checkbox to be ticked. Other
        // models follow parking on or off. For example, TIME_LAPSE on a time-lapse model enables
        // the other controls but disables this slider.
        if (modelFunc.supportsTimeLapseParkingMode()) {
            on = (mode == ParkingMode.MOTION_DETECT);
        } else if (modelFunc.supportsMotionOnoff()) {
            on = on && mUseMotionDetection.isChecked();
        }
        mMotionDetectSensitivity.setEnabled(on);
        return lastParkingModeSet;
    }
}

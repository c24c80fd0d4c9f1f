/*
 * Builds the camera settings screen by reading current values from the AmbaSetting returned by
 * getSetting() into resolution selectors, brightness step controls and a wide dynamic range
 * checkbox. Each user change goes straight back to that same setting object through the listener
 * fields. Front and rear resolution are coupled: while the front is HD, the rear FHD choice is
 * disabled and a rear FHD value is lowered to HD. The drive sensitivity control is looked up last
 * and passed to the overridable setSensitivityControl(), which here only hides it.
 */
package com.jaltato.dashcam.fragment.tiger;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.amba.core.AmbaSetting;
import com.jaltato.dashcam.common.Util;
import com.jaltato.dashcam.common.widget.CheckPreference;
import com.jaltato.dashcam.common.widget.RadioSelector;
import com.jaltato.dashcam.common.widget.StepSelect;
import com.jaltato.dashcam.config.F750Config.Define.VideoResolution;
import com.jaltato.dashcam.util.Logger;

public class CameraSettingFrag extends TigerConfigSubFragment {

    private static final String TAG = "CameraSettingFrag";

    private RadioSelector mFrontRes;
    private RadioSelector mRearRes;
    private StepSelect mFrontBright;
    private StepSelect mRearBright;
    private CheckPreference mWidedr;
    /**
     * Protected so subclasses can configure it in their setSensitivityControl() override.
     */
    protected StepSelect mDriveSensitivity;

    /**
     * Maps a step index to the stored brightness value; the order matches the labels dark, normal,
     * bright, so for example the middle step stores 1.
     */
    private int[] mBrightnessValues = new int[] {0, 1, 2};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTitlebar.setTitle(R.string.pref_name_camera_setting);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_setting_tiger_camera, container, false);

        mFrontRes = (RadioSelector) v.findViewById(R.id.setting_fr_res);
        mRearRes = (RadioSelector) v.findViewById(R.id.setting_rr_res);
        mFrontBright = (StepSelect) v.findViewById(R.id.setting_fr_bright);
        mRearBright = (StepSelect) v.findViewById(R.id.setting_rr_bright);
        mWidedr = (CheckPreference) v.findViewById(R.id.setting_wide_dr);

        AmbaSetting s = getSetting();

        Resources r = getResources();
        String fhd = r.getString(R.string.common_fhd);
        String hd = r.getString(R.string.common_hd);
        String bright = r.getString(R.string.common_bright);
        String normal = r.getString(R.string.common_bright_normal);
        String dark = r.getString(R.string.common_dark);

        mFrontRes.addItem(new RadioSelector.ItemInfo(fhd, VideoResolution.FHD));
        mFrontRes.addItem(new RadioSelector.ItemInfo(hd, VideoResolution.HD));
        // Items are added before the value is set so the stored resolution can match one of them.
        mFrontRes.setIntValue(s.get_front_resolution());
        mFrontRes.setChangeListener(mFrontResValueChanged);

        mRearRes.addItem(new RadioSelector.ItemInfo(fhd, VideoResolution.FHD));
        mRearRes.addItem(new RadioSelector.ItemInfo(hd, VideoResolution.HD));
        mRearRes.setIntValue(s.get_rear_resolution());
        mRearRes.setChangeListener(mRearResValueChanged);

        mFrontBright.setStepCount(mBrightnessValues.length);
        mFrontBright.setCenterTextVisible(true);
        mFrontBright.setStepString(new String[]{dark, normal, bright});
        mFrontBright.setListener(mFrontBrightChanged);
        // The starting step is the position of the stored value in mBrightnessValues; a stored 2
        // gives index 2, the "bright" label.
        mFrontBright.setProgress(Util.getIndexByValue(mBrightnessValues, s.get_front_brightness()));

        mRearBright.setStepCount(mBrightnessValues.length);
        mRearBright.setCenterTextVisible(true);
        mRearBright.setStepString(new String[]{dark, normal, bright});
        mRearBright.setListener(mRearBrightChanged);
        mRearBright.setProgress(Util.getIndexByValue(mBrightnessValues, s.get_rear_brightness()));

        mWidedr.setChangeListener(mWdrChanged);
        // Only a stored 1 shows as checked; any other value shows unchecked.
        mWidedr.setChecked(s.get_wdr() == 1);

        // Applies the front-HD rule on load, but only disables the rear FHD option and leaves the
        // stored rear value as it is.
        if (s.get_front_resolution() == VideoResolution.HD)
            mRearRes.setEnable(VideoResolution.FHD, false);

        // A value of 0 hides both resolution selectors, while their listeners stay attached.
        if (s.get_hd_resolution() == 0)
        {
            mFrontRes.setVisibility(View.GONE);
            mRearRes.setVisibility(View.GONE);
        }

        mActivity.applyTypefaceRecursive((ViewGroup) v);

        // Looked up after the other controls so the field is set before the overridable hook reads
        // it.
        mDriveSensitivity = (StepSelect) v.findViewById(R.id.setting_drive_sensitivity);
        setSensitivityControl();

        return v;
    }

    /**
     * Base behaviour hides the control; subclasses replace this to show and wire it.
     */
    protected void setSensitivityControl()
    {
        mDriveSensitivity.setVisibility(View.GONE);
    }

    /**
     * Stores the new front value first, then applies the rear restriction.
     */
    private RadioSelector.OnValueChanged mFrontResValueChanged = new RadioSelector.OnValueChanged() {
        @Override
        public void onIntValueChanged(int value) {
            AmbaSetting s = getSetting();
            s.set_front_resolution(value);

            if (value == VideoResolution.HD) {
                mRearRes.setEnable(VideoResolution.FHD, false);

                // Example: front changes to HD while rear is FHD, so rear becomes HD in both the
                // widget and the setting, keeping them in sync.
                if (mRearRes.getIntValue() == VideoResolution.FHD) {
                    mRearRes.setIntValue(VideoResolution.HD);
                    s.set_rear_resolution(VideoResolution.HD);
                }
            } else {
                // Re-enables rear FHD but does not restore a rear value that was lowered earlier.
                mRearRes.setEnable(VideoResolution.FHD, true);
            }
        }
    };

    private RadioSelector.OnValueChanged mRearResValueChanged = new RadioSelector.OnValueChanged() {
        @Override
        public void onIntValueChanged(int value) {
            getSetting().set_rear_resolution(value);
        }
    };

    private StepSelect.OnProgressChanged mFrontBrightChanged = new StepSelect.OnProgressChanged() {
        @Override
        public void onProgressChanged(int index) {

            // The index is used directly as an array position, so it must stay below the step
            // count of 3 set in onCreateView.
            Logger.v(TAG, "frontBrightChanged: "+index+"/"+mBrightnessValues[index]);
            Logger.v(TAG, "mBrightnessValues[0]: "+mBrightnessValues[0]);
            Logger.v(TAG, "mBrightnessValues[1]: "+mBrightnessValues[1]);
            Logger.v(TAG, "mBrightnessValues[2]: "+mBrightnessValues[2]);
            getSetting().set_front_brightness(mBrightnessValues[index]);
        }
    };

    private StepSelect.OnProgressChanged mRearBrightChanged = new StepSelect.OnProgressChanged() {
        @Override
        public void onProgressChanged(int index) {
            getSetting().set_rear_brightness(mBrightnessValues[index]);
        }
    };

    private CompoundButton.OnCheckedChangeListener mWdrChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Stored as 1 or 0, the same encoding read back in onCreateView.
            getSetting().set_wdr(isChecked ? 1 : 0);
        }
    };
}

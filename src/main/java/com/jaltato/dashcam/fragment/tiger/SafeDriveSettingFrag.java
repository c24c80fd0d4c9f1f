/*
 * Builds a safe-drive settings screen with a driving guide switch, vehicle type, lane departure
 * warning (LDWS) and forward collision warning (FCWS) controls, and keeps them in step with an
 * AmbaSetting object. onCreateView finds the views, reads each stored value from getSetting() and
 * sets the starting state of each control. Each listener then writes user changes straight back
 * through getSetting(). The LDWS and FCWS switches decide whether their sensitivity controls (and,
 * for LDWS, the speed selector) are enabled. ModelFunction decides whether LDWS shows one
 * sensitivity control or separate left and right ones.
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
import com.jaltato.dashcam.common.widget.RadioSelector.ItemInfo;
import com.jaltato.dashcam.common.widget.StepSelect;
import com.jaltato.dashcam.config.F750Config.Define.SpeedUnit;
import com.jaltato.dashcam.config.F750Config.Define.VehicleType;
import com.jaltato.dashcam.model.function.ModelFunction;

public class SafeDriveSettingFrag extends TigerConfigSubFragment {
    //ldws_depart_Sensitivity
    // 0 : insensitive , 1 : normal , 2 : sensitive
    private final int[] LDWS_SENSITIVITY_ARRAY = { 0, 1, 2 };
    //fcws_frontal_sensitivity
    // 0 : insensitive , 1 : normal , 2 : sensitive
    private final int[] FCWS_SENSITIVITY_ARRAY = { 0, 1, 2 };

    /**
     * These view fields are assigned only in onCreateView, and the listeners below use them, so
     * the listeners work only on a view that has already been created.
     */
    private CheckPreference mSafedriveGuide;
    private RadioSelector mVehicleType;
    private CheckPreference mUseLDWS;
    private StepSelect mLDWSSensitivity;
    private StepSelect mLDWSSensitivityL;
    private StepSelect mLDWSSensitivityR;
    private RadioSelector mLDWSSpeed;
    private CheckPreference mUseFCWS;
    private StepSelect mFCWSSensitivity;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // mTitlebar comes from the parent class and is set here, before any view is inflated.
        mTitlebar.setTitle(R.string.pref_name_safedrive_setting);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.frag_setting_tiger_safe_drive, container, false);

        // connect views
        mSafedriveGuide   = (CheckPreference) view.findViewById(R.id.setting_safedrive_guide);
        mVehicleType      = (RadioSelector) view.findViewById(R.id.setting_vehicle_type);
        mUseLDWS          = (CheckPreference)view.findViewById(R.id.setting_lane_departure_notification);
        mLDWSSensitivity  = (StepSelect)view.findViewById(R.id.setting_lane_departure_sensitivity);
        mLDWSSensitivityL = (StepSelect)view.findViewById(R.id.setting_lane_departure_sensitivity_left);
        mLDWSSensitivityR = (StepSelect)view.findViewById(R.id.setting_lane_departure_sensitivity_right);
        mLDWSSpeed        = (RadioSelector)view.findViewById(R.id.setting_lane_departure_speed);
        mUseFCWS          = (CheckPreference)view.findViewById(R.id.setting_forward_collision_notification);
        mFCWSSensitivity  = (StepSelect)view.findViewById(R.id.setting_forward_collision_sensitivity);

        // Read once to fill in the starting values; each listener later calls getSetting() again
        // rather than keeping this reference.
        AmbaSetting setting = getSetting();
        ModelFunction modelFunction = ModelFunction.get();

        // init local variables
        Resources res = getResources();
        String[] lanDepartureSpeeds = null;
        String[] lanDepartureSpeedsKPH = null;
        String[] lanDepartureSpeedsMPH = null;
        String[] lanDepartureVehicles = null;
        String[] lanDepartureSensitivitys = null;
        // Both unit variants are loaded, and one is chosen further down from the stored speed
        // unit.
        lanDepartureSpeedsKPH = res.getStringArray(R.array.common_lane_departure_speed_array_kph);
        lanDepartureSpeedsMPH = res.getStringArray(R.array.common_lane_departure_speed_array_mph);
        lanDepartureVehicles = res.getStringArray(R.array.common_vehicle_type);
        // Three labels, indexed 0 insensitive, 1 normal, 2 sensitive, matching both sensitivity
        // arrays. The length of this array sets the step count of every sensitivity control.
        lanDepartureSensitivitys = new String[3];
        lanDepartureSensitivitys[0] = res.getString(R.string.common_insensitive);
        lanDepartureSensitivitys[1] = res.getString(R.string.common_sens_normal);
        lanDepartureSensitivitys[2] = res.getString(R.string.common_sensitive);

        // init driving guide
        mSafedriveGuide.setChangeListener(mSafedriveGuideChanged);
        mSafedriveGuide.setChecked(setting.get_enable_driving_guide() == 1);

        // init vehicle type
        mVehicleType.addItem(new ItemInfo(lanDepartureVehicles[0],VehicleType.SUV));
        mVehicleType.addItem(new ItemInfo(lanDepartureVehicles[1],VehicleType.SEDAN));
        mVehicleType.addItem(new ItemInfo(lanDepartureVehicles[2],VehicleType.TRUCK));
        // The stored value is applied before the change listener is attached on the next line.
        mVehicleType.setIntValue(setting.get_adas_car_high());
        mVehicleType.setChangeListener(mVehicleTypeChanged);

        // init lane depature
        mUseLDWS.setChangeListener(mLaneDepartureChanged);
        // This holds whether LDWS is switched on in the stored settings. It
        // decides whether the sensitivity and speed controls start enabled.
        boolean ldwsOn = setting.get_ldws_onoff() == 1;
        mUseLDWS.setChecked(ldwsOn);
        // With dual LDWS, the single control is hidden and the left and right controls each load
        // their own stored value. Otherwise the reverse applies. Only the controls in use get a
        // progress listener.
        if (modelFunction.supportsDualLdws()) {
            mLDWSSensitivity.setVisibility(View.GONE);
            initLdwsSensitivity(mLDWSSensitivityL, ldwsOn, lanDepartureSensitivitys,
                    setting.get_ldws_left_depart_Sensitivity());
            initLdwsSensitivity(mLDWSSensitivityR, ldwsOn, lanDepartureSensitivitys,
                    setting.get_ldws_righ_depart_Sensitivity());
            mLDWSSensitivityL.setListener(mLaneDepartureSensitivityChangedLeft);
            mLDWSSensitivityR.setListener(mLaneDepartureSensitivityChangedRight);
        } else {
            mLDWSSensitivityL.setVisibility(View.GONE);
            mLDWSSensitivityR.setVisibility(View.GONE);
            initLdwsSensitivity(mLDWSSensitivity, ldwsOn, lanDepartureSensitivitys,
                    setting.get_ldws_depart_Sensitivity());
            mLDWSSensitivity.setListener(mLaneDepartureSensitivityChanged);
        }
        // The speed selector follows the stored on/off state, the same as the sensitivity
        // controls.
        mLDWSSpeed.setEnabled(ldwsOn);

        // Only the labels depend on the unit; the stored values are 0 to 3 either way. For
        // example, with MPH set, the second mph label is shown, and choosing it still stores 1.
        lanDepartureSpeeds = setting.get_speed_unit_format() == SpeedUnit.MPH
                ? lanDepartureSpeedsMPH : lanDepartureSpeedsKPH;
        // The item values are list indices, so the speed string arrays must hold at least four
        // entries.
        mLDWSSpeed.addItem(new ItemInfo(lanDepartureSpeeds[0],0));
        mLDWSSpeed.addItem(new ItemInfo(lanDepartureSpeeds[1],1));
        mLDWSSpeed.addItem(new ItemInfo(lanDepartureSpeeds[2],2));
        mLDWSSpeed.addItem(new ItemInfo(lanDepartureSpeeds[3],3));
        mLDWSSpeed.setIntValue(setting.get_ldws_depart_speed());
        mLDWSSpeed.setChangeListener(mLDWSSpeedChanged);

        //init forward collision
        mUseFCWS.setChangeListener(mForwardCollisionChanged);
        // FCWS reuses the three LDWS sensitivity labels, so its steps are also 0 to 2.
        mFCWSSensitivity.setStepCount(lanDepartureSensitivitys.length);
        mFCWSSensitivity.setCenterTextVisible(true);
        mFCWSSensitivity.setStepString(lanDepartureSensitivitys);
        mFCWSSensitivity.setListener(mForwardCollisionSensitivityChanged);
        // Any stored value other than 1 is treated as off, which leaves the sensitivity control
        // disabled.
        if(setting.get_fcws_onoff() == 1){
            mUseFCWS.setChecked(true);
            mFCWSSensitivity.setEnabled(true);
        }else{
            mUseFCWS.setChecked(false);
            mFCWSSensitivity.setEnabled(false);
        }
        // Turns the stored FCWS value into a step; for example, stored 2 gives step 2, labelled
        // sensitive.
        mFCWSSensitivity.setProgress(Util.getIndexByValue(FCWS_SENSITIVITY_ARRAY, setting.get_fcws_frontal_sensitivity()));

        // Runs after every control has been filled, so items added above also get the typeface.
        mActivity.applyTypefaceRecursive((ViewGroup)view);
        return view;
    }

    /**
     * The value parameter holds the stored sensitivity value, not a step position. It is turned
     * into a step through LDWS_SENSITIVITY_ARRAY before setProgress.
     */
    private void initLdwsSensitivity(final StepSelect stepSelect, final boolean enabled,
            final String[] lanDepartureSensitivitys, final int value) {
        // Made visible explicitly, so whichever branch called this, the controls in use are shown
        // even if the layout hides them.
        stepSelect.setVisibility(View.VISIBLE);
        stepSelect.setEnabled(enabled);
        stepSelect.setStepCount(lanDepartureSensitivitys.length);
        stepSelect.setCenterTextVisible(true);
        stepSelect.setStepString(lanDepartureSensitivitys);
        // The stored value becomes a step index; for example, stored 1 gives step 1, shown as
        // normal.
        stepSelect.setProgress(Util.getIndexByValue(LDWS_SENSITIVITY_ARRAY, value));
    }

    private CompoundButton.OnCheckedChangeListener mSafedriveGuideChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            AmbaSetting setting = getSetting();
            // The stored flag is 1 when on and 0 when off, the same encoding that onCreateView
            // checks.
            if(isChecked)
                setting.set_enable_driving_guide(1);
            else
                setting.set_enable_driving_guide(0);
        }
    };
    private RadioSelector.OnValueChanged mVehicleTypeChanged = new RadioSelector.OnValueChanged() {

        @Override
        public void onIntValueChanged(int value) {
            AmbaSetting setting = getSetting();
            // The value is the one paired with the chosen item, one of SUV, SEDAN or TRUCK.
            setting.set_adas_car_high(value);
        }
    };

    private CompoundButton.OnCheckedChangeListener mLaneDepartureChanged = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            AmbaSetting setting = getSetting();
            // Stored as 1 or 0, matching the check in onCreateView.
            setting.set_ldws_onoff(isChecked ? 1 : 0);
            mUseLDWS.setChecked(isChecked);
            // The single, left and right controls are all enabled or disabled together, whichever
            // of them is visible, so the hidden ones match if visibility ever changes.
            mLDWSSensitivity.setEnabled(isChecked);
            mLDWSSensitivityL.setEnabled(isChecked);
            mLDWSSensitivityR.setEnabled(isChecked);
            // The speed selector is gated by the same switch.
            mLDWSSpeed.setEnabled(isChecked);
        }
    };

    private StepSelect.OnProgressChanged mLaneDepartureSensitivityChangedLeft = new StepSelect.OnProgressChanged() {
        @Override
        public void onProgressChanged(int progress) {
            AmbaSetting setting = getSetting();
            // progress comes from a three-step control, so it indexes 0 to 2 of the array and
            // stores that entry as the left sensitivity.
            setting.set_ldws_left_depart_Sensitivity(LDWS_SENSITIVITY_ARRAY[progress]);
        }
    };

    private StepSelect.OnProgressChanged mLaneDepartureSensitivityChangedRight = new StepSelect.OnProgressChanged() {
        @Override
        public void onProgressChanged(int progress) {
            AmbaSetting setting = getSetting();
            // Same mapping as the left side, written to the right-side sensitivity.
            setting.set_ldws_righ_depart_Sensitivity(LDWS_SENSITIVITY_ARRAY[progress]);
        }
    };

    private StepSelect.OnProgressChanged mLaneDepartureSensitivityChanged = new StepSelect.OnProgressChanged() {
        @Override
        public void onProgressChanged(int progress) {
            AmbaSetting setting = getSetting();
            // Used only when dual LDWS is not supported, since only that branch attaches this
            // listener.
            setting.set_ldws_depart_Sensitivity(LDWS_SENSITIVITY_ARRAY[progress]);
        }
    };

    private RadioSelector.OnValueChanged mLDWSSpeedChanged = new RadioSelector.OnValueChanged() {
        @Override
        public void onIntValueChanged(int value) {
            AmbaSetting setting = getSetting();
            // value is the item index 0 to 3 added in onCreateView, and it is stored as is
            // whatever the speed unit is.
            setting.set_ldws_depart_speed(value);
        }
    };

    private CompoundButton.OnCheckedChangeListener mForwardCollisionChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            AmbaSetting setting = getSetting();
            // Works like the LDWS switch: it stores 1 or 0, keeps the checkbox in step and gates
            // the single FCWS sensitivity control.
            if(isChecked){
                setting.set_fcws_onoff(1);
                mUseFCWS.setChecked(true);
                mFCWSSensitivity.setEnabled(true);
            }else{
                setting.set_fcws_onoff(0);
                mUseFCWS.setChecked(false);
                mFCWSSensitivity.setEnabled(false);
            }
        }
    };

    private StepSelect.OnProgressChanged mForwardCollisionSensitivityChanged = new StepSelect.OnProgressChanged() {
        @Override
        public void onProgressChanged(int progress) {
            AmbaSetting setting = getSetting();
            // Step 0, 1 or 2 maps through FCWS_SENSITIVITY_ARRAY to the value stored for frontal
            // sensitivity.
            setting.set_fcws_frontal_sensitivity(FCWS_SENSITIVITY_ARRAY[progress]);
        }
    };
}

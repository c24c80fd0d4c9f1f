/*
 * Variant of the camera settings screen that shows the drive sensitivity control, mapping its five
 * labelled steps to acceleration sensor values read from and written back to getSetting().
 */
package com.jaltato.dashcam.fragment.tiger;

import android.content.res.Resources;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.amba.core.AmbaSetting;
import com.jaltato.dashcam.common.Util;
import com.jaltato.dashcam.common.widget.StepSelect;

public class CameraSettingFrag_ib01 extends CameraSettingFrag {

    /**
     * Step index i stores value i+1: the leftmost "very insensitive" step stores 1 and the
     * rightmost stores 5, matching the label order below.
     */
    private int[] mSensitivityValues= new int[]{1,2,3,4,5};

    @Override
    protected void setSensitivityControl(){

		Resources r = getResources();
		String super_insensitive = r.getString(R.string.common_very_insensitive);
		String normal_insensitive = r.getString(R.string.common_insensitive);
		String normal = r.getString(R.string.common_sens_normal);
		String normal_sensitive = r.getString(R.string.common_sensitive);
		String super_sensitive = r.getString(R.string.common_very_sensitive);

		mDriveSensitivity.setStepCount(mSensitivityValues.length);
		mDriveSensitivity.setCenterTextVisible(true);
		mDriveSensitivity.setStepString(new String[]{super_insensitive, normal_insensitive, normal, normal_sensitive, super_sensitive});
		mDriveSensitivity.setListener(mDriveSensitivityChanged);
		AmbaSetting s = getSetting();
		// The starting step is the index of the stored value; a stored 3 gives index 2, the middle
		// "normal" label.
		mDriveSensitivity.setProgress(Util.getIndexByValue(mSensitivityValues, s.get_acceleration_sensor()));
    }

	private StepSelect.OnProgressChanged mDriveSensitivityChanged = new StepSelect.OnProgressChanged()
	{
		@Override
		public void onProgressChanged(int index)
		{
			// The index is used directly as an array position, so it must stay below the five
			// steps.
			getSetting().set_acceleration_sensor( mSensitivityValues[index] );
		}
	};
}

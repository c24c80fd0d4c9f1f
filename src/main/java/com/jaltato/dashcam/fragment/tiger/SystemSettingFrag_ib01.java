/*
 * Limits the safe driving guide to Korean: the guide row is usable only while the working copy's
 * language code is "ko". A language change switches the guide on for Korean and off for any other
 * language. Both overrides read the code through getCurrentLanguageCode, so they rely on the
 * language list loaded in onCreateView.
 */
package com.jaltato.dashcam.fragment.tiger;

import com.jaltato.dashcam.amba.core.AmbaSetting;
import com.jaltato.dashcam.util.Logger;

public class SystemSettingFrag_ib01 extends SystemSettingFrag {

    private static final String TAG = "SystemSettingFrag_ib01";

    @Override
    protected void setSafeDrivingPreference() {
        final String lang = getCurrentLanguageCode();
        Logger.v(TAG, "Language = " + lang);
        if (!"ko".equals(lang)) {
            // Any language other than ko, including the "en" default, shows the row unticked and
            // disabled.
            mSafedriveGuide.setChecked(false);
            mSafedriveGuide.setEnabled(false);
        } else {
            final AmbaSetting setting = getSetting();
            mSafedriveGuide.setEnabled(true);
            mSafedriveGuide.setChangeListener(mSafedriveGuideChanged);
            mSafedriveGuide.setChecked(setting.get_enable_driving_guide() == 0x01);
        }
    }

    @Override
    protected void onLanguageChange() {
        final String lang = getCurrentLanguageCode();
        Logger.v(TAG, "Language in onLanguageChange() = " + lang);
        // For example, switching to ko stores 1 so the guide starts on, while switching away
        // stores 0; the row is then refreshed to match.
        boolean enabledIfChanged = "ko".equals(lang);
        // Setting it to enable or disable based on language
        getSetting().set_enable_driving_guide(enabledIfChanged ? 1 : 0);
        setSafeDrivingPreference();
    }
}

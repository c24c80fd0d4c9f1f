/*
 * Screen for firmware upgrade that only sets the title bar text, after the parent's onCreate has
 * run.
 */
package com.jaltato.dashcam.fragment;

import android.os.Bundle;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.fragment.tiger.TigerConfigSubFragment;

public class FirmwareUpgradeFrag extends TigerConfigSubFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitlebar.setTitle(R.string.firmware_upgrade);
    }
}

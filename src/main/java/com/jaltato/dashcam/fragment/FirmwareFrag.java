/*
 * Builds a settings-style list for the firmware menu with two rows. The download row stacks a
 * FirmwareDownloadFrag. The upgrade row goes straight to FirmwareManager.askUpgrade and opens no
 * new screen. The rows come from the setListItems override, and taps come back through
 * onItemSelected keyed by the row ids.
 */
package com.jaltato.dashcam.fragment;

import android.content.res.Resources;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.activity.MainActivity;
import com.jaltato.dashcam.data.PrefListItem;
import com.jaltato.dashcam.firmware.FirmwareManager;
import com.jaltato.dashcam.util.Logger;

public class FirmwareFrag extends PrefBaseFrag {
    private static final String TAG = "FirmwareFrag";
    /**
     * Row ids given to PrefListItem and matched again in onItemSelected, so the two values must
     * stay distinct.
     */
    private static final int ITEM_ID_DOWNLOAD = 1;
    private static final int ITEM_ID_UPGRADE = 2;

    @Override
    public void onStart() {
        super.onStart();
        mTitlebar.setTitle(R.string.menu_firmware);
        mTitlebar.setButtons(TitleBarFrag.ButtonType.MENU_LIST, TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.HIDDEN);
        mTitlebar.setListener(mCommonTitleListener);
    }

    @Override
    protected void setListItems() {
        Resources r = getActivity().getResources();

        mListAdapter.add(PrefListItem.newHasSubArrow(ITEM_ID_DOWNLOAD, r.getString(R.string.firmware_download)));

        mListAdapter.add(PrefListItem.newHasSubArrow(ITEM_ID_UPGRADE, r.getString(R.string.firmware_upgrade)));
    }

    @Override
    protected void onItemSelected(int id) {
        MainActivity activity = (MainActivity) getActivity();
        switch (id) {
            case ITEM_ID_DOWNLOAD:
                // Pushes the download screen onto the activity's fragment stack.
                activity.stackFragment(new FirmwareDownloadFrag());
                break;
            case ITEM_ID_UPGRADE:
                FirmwareManager.getInstance().askUpgrade(activity, false);
                break;
            default:
                // Any other id is only logged and nothing else happens.
                Logger.v(TAG, "Unhandled Item Selected: " + id);
                break;
        }
    }
}

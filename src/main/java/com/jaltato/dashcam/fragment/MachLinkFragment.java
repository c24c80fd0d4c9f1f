package com.jaltato.dashcam.fragment;

import android.app.Fragment;
import android.os.Bundle;

import com.jaltato.dashcam.activity.MainActivity;
import com.jaltato.dashcam.amba.core.AmbaFile;
import com.jaltato.dashcam.util.Logger;

/**
 * Base for the main screens. It holds the host activity and its title bar, and both are null until
 * onCreate.
 */
public abstract class MachLinkFragment extends Fragment {
    protected MainActivity mActivity;
    protected TitleBarFrag mTitlebar;

    // Opens the side menu when the title bar's menu button is pressed
    protected TitleBarFrag.TitlebarListener mCommonTitleListener = new TitleBarFrag.TitlebarListener() {
        @Override
        public void onButton(TitleBarFrag.ButtonIndex index, TitleBarFrag.ButtonType type) {
            if (type == TitleBarFrag.ButtonType.MENU_LIST) {
                mActivity.swipeOpen();
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a MainActivity, or this cast throws. Subclasses may use mActivity and
        // mTitlebar only from onCreate on.
        mActivity = (MainActivity) getActivity();
        mTitlebar = mActivity.getTitlebar();
    }

    protected void showFullProgress() {
        mActivity.showFullProgress();
    }

    protected void hideFullProgress() {
        mActivity.hideFullProgress();
    }

    // Maps a menu item id to the fragment that shows it
    public static MachLinkFragment createFragment(int id) {
        MachLinkFragment fragment;
        // Ids are not in numeric order. Ids 1-5 and 17 map to record lists with different file
        // types, and 15 is the downloads list. Any unlisted id, such as 14, returns null, so
        // callers must check.
        switch (id) {
            case 1:
                fragment = new RecordListFrag();
                ((RecordListFrag) fragment).setType(AmbaFile.Type.Contiuous);
                break;
            case 5:
                fragment = new RecordListFrag();
                ((RecordListFrag) fragment).setType(AmbaFile.Type.Manual);
                break;
            case 2:
                fragment = new RecordListFrag();
                ((RecordListFrag) fragment).setType(AmbaFile.Type.Event);
                break;
            case 3:
                fragment = new RecordListFrag();
                ((RecordListFrag) fragment).setType(AmbaFile.Type.Motion);
                break;
            case 4:
                fragment = new RecordListFrag();
                ((RecordListFrag) fragment).setType(AmbaFile.Type.Park);
                break;
            case 17:
                fragment = new RecordListFrag();
                ((RecordListFrag) fragment).setType(AmbaFile.Type.TimeLapse);
                break;
            case 6:
                fragment = new ManageMemFrag();
                break;
            case 7:
                fragment = new ManageDualsaveFrag();
                break;
            case 15:
                fragment = new DownloadsFrag();
                ((DownloadsFrag) fragment).setType(AmbaFile.Type.Download);
                break;
            case 8:
                fragment = new BlackboxSettingFrag();
                break;
            case 9:
                fragment = new WifiSettingFrag();
                break;
            case 16:
                fragment = new FirmwareFrag();
                break;
            case 11:
                fragment = new BlackboxInfoFrag();
                break;
            case 12:
                fragment = new GpsInfoFrag();
                break;
            case 10:
                fragment = new AppInfoFrag();
                break;
            case 13:
                fragment = new ManualRecFrag();
                break;
            default:
                fragment = null;
                break;
        }
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d("TEST", "Fragment resumed");
    }

    /**
     * Does nothing by default; subclasses override it to handle the back key themselves.
     */
    public void onBackPressed() {

    }

    /**
     * Does nothing by default; subclasses override it to react when a connection is made.
     */
    public void onConnection() {

    }

}

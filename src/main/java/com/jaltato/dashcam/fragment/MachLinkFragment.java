/*
 * Base for the app's screens. It caches the hosting MainActivity and its title bar in onCreate, so
 * subclasses may use mActivity and mTitlebar only from onCreate onward. It also supplies a shared
 * title bar listener, progress helpers that forward to the activity, and empty back and connection
 * hooks. A static factory builds the screen for a menu id.
 */
package com.jaltato.dashcam.fragment;

import android.app.Fragment;
import android.os.Bundle;

import com.jaltato.dashcam.activity.MainActivity;
import com.jaltato.dashcam.amba.core.AmbaFile;
import com.jaltato.dashcam.common.Definition;
import com.jaltato.dashcam.util.Logger;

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
        // The cast requires a MainActivity host, and any other activity throws ClassCastException
        // here.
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
        switch (id) {
            // Six record ids share RecordListFrag and differ only in the AmbaFile type the list is
            // given.
            case Definition.FragmentTag.DRIVE_REC:
                fragment = new RecordListFrag();
                ((RecordListFrag) fragment).setType(AmbaFile.Type.Contiuous);
                break;
            case Definition.FragmentTag.MANUAL_REC:
                fragment = new RecordListFrag();
                ((RecordListFrag) fragment).setType(AmbaFile.Type.Manual);
                break;
            case Definition.FragmentTag.DRIVE_EVENT:
                fragment = new RecordListFrag();
                ((RecordListFrag) fragment).setType(AmbaFile.Type.Event);
                break;
            case Definition.FragmentTag.PARKING_MOTION:
                fragment = new RecordListFrag();
                ((RecordListFrag) fragment).setType(AmbaFile.Type.Motion);
                break;
            case Definition.FragmentTag.PARKING_EVENT:
                fragment = new RecordListFrag();
                ((RecordListFrag) fragment).setType(AmbaFile.Type.Park);
                break;
            case Definition.FragmentTag.PARKING_VIDEO:
                fragment = new RecordListFrag();
                ((RecordListFrag) fragment).setType(AmbaFile.Type.TimeLapse);
                break;
            case Definition.FragmentTag.MANAGE_MEM:
                fragment = new ManageMemFrag();
                break;
            case Definition.FragmentTag.MANAGE_DUALSAVE:
                fragment = new ManageDualsaveFrag();
                break;
            case Definition.FragmentTag.DOWNLOADS:
                fragment = new DownloadsFrag();
                ((DownloadsFrag) fragment).setType(AmbaFile.Type.Download);
                break;
            case Definition.FragmentTag.BBOX_SETTING:
                fragment = new BlackboxSettingFrag();
                break;
            case Definition.FragmentTag.WIFI_SETTING:
                fragment = new WifiSettingFrag();
                break;
            case Definition.FragmentTag.FIRMWARE:
                fragment = new FirmwareFrag();
                break;
            case Definition.FragmentTag.BBOX_INFO:
                fragment = new BlackboxInfoFrag();
                break;
            case Definition.FragmentTag.GPS_INFO:
                fragment = new GpsInfoFrag();
                break;
            case Definition.FragmentTag.APP_INFO:
                fragment = new AppInfoFrag();
                break;
            case 13:
                fragment = new ManualRecFrag();
                break;
            // An id with no case returns null, so callers must check the result.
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
     * Empty by default, so back presses do nothing unless a subclass overrides this.
     */
    public void onBackPressed() {

    }

    /**
     * Empty by default, so a connection event does nothing unless a subclass overrides this.
     */
    public void onConnection() {

    }

}

/*
 * Shows this app's installed version name as the only row of a preference list. The version is
 * read from the package manager while setListItems fills the adapter. Row ids 1 and 2 are matched
 * in onItemSelected, but selecting them does nothing.
 */
package com.jaltato.dashcam.fragment;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.data.PrefListItem;
import com.jaltato.dashcam.util.Logger;

/**
 * App info fragment.
 */
public class AppInfoFrag extends PrefBaseFrag {
	private static final String TAG = "AppInfoFrag";
	
	private PrefListItem mPrefCurr;
	private PrefListItem mPrefLatest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTitlebar.setTitle(R.string.menu_app_info);
		mTitlebar.setButtons(TitleBarFrag.ButtonType.MENU_LIST, TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.HIDDEN);
		mTitlebar.setListener(mCommonTitleListener);		
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void setListItems() {
		Activity activity = getActivity();
		Resources resources = activity.getResources();
		
		String currentVersion = null;
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			currentVersion = info.versionName;
		} catch(PackageManager.NameNotFoundException e) {
			Logger.w(TAG, e.getLocalizedMessage());
			currentVersion = "0.0";
		}

		// Id 1 is the value onItemSelected receives for this row, and the version is set as its
		// sub text.
		mPrefCurr = PrefListItem.newRightText(1, resources.getString(R.string.common_current_version));
		mPrefCurr.mSubText = currentVersion;
		mListAdapter.add(mPrefCurr);
	}

	@Override
	protected void onItemSelected(int id) {
		switch(id) {
		case 1:
			break;
		case 2:
			break;
		}
	}
}

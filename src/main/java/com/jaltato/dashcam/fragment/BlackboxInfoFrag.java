/*
 * Lists read-only details of the connected camera: product name, firmware version, optional
 * safe-drive guide and micom versions, memory card space and local id. setListItems builds the
 * rows from the held setting and from the connection's cached device and space status. onResume
 * then asks the connection to refresh the space status behind a full-screen progress. When the
 * result arrives, success or not, the memory row is rewritten. Selecting a row does nothing.
 */
package com.jaltato.dashcam.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.amba.core.AmbaRemoteStatus;
import com.jaltato.dashcam.amba.core.AmbaSetting;
import com.jaltato.dashcam.amba.protocol.AmbaResultListener;
import com.jaltato.dashcam.common.Util;
import com.jaltato.dashcam.data.PrefListItem;
import com.jaltato.dashcam.model.function.ModelFunction;

import java.util.Locale;

/**
 * Blackbox info fragment.
 */
public class BlackboxInfoFrag extends PrefBaseFrag
{
	private static final String TAG = "BlackboxInfoFrag";

	private static final int MSG_REFRESH_LIST = 1;

	private PrefListItem mPrefModel;
	private PrefListItem mPrefFirmwareVersion;
	private PrefListItem mPrefSafedriveVersion;
	private PrefListItem mPrefMicomVersion;
	private PrefListItem mPrefMemSize;
	private PrefListItem mPrefLocalId;

	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what) {
			case MSG_REFRESH_LIST:
				mListAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mTitlebar.setTitle(R.string.menu_blackbox_info);
		mTitlebar.setButtons(TitleBarFrag.ButtonType.MENU_LIST, TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.HIDDEN);
		mTitlebar.setListener(mCommonTitleListener);
	}

	@Override
	public void onResume()
	{
		super.onResume();
        // Each resume requests fresh card space, so the row is refreshed again after the page
        // comes back into view.
        requestSpace();
	}

	private void requestSpace()
	{
		showFullProgress();
		AmbaConnection ambaConnection = AmbaConnection.getInstance();
        ambaConnection.updateSpaceStatus(new AmbaResultListener() {
            @Override
            public void onResult(boolean success)
            {
                // This runs on failure too, and updateSpace reads the cached space status either
                // way.
                hideFullProgress();
                updateSpace();
            }
		});
	}

	@Override
	protected void setListItems()
	{
		Resources resources = getActivity().getResources();

		mPrefModel = PrefListItem.newRightText(1, resources.getString(R.string.common_product_name));
		mListAdapter.add(mPrefModel);
		
		mPrefFirmwareVersion = PrefListItem.newRightText(2, resources.getString(R.string.common_firmware_version));
		mListAdapter.add(mPrefFirmwareVersion);
		
		mPrefSafedriveVersion = PrefListItem.newRightText(3, resources.getString(R.string.common_safedrive_version));
		// The safe-drive row is always built but only added when the model shows the guide in
		// system settings. Its sub text is still filled below when the row is hidden, and the
		// micom row follows the same pattern.
		if(ModelFunction.get().safeDriveGuideInSystemSetting())
			mListAdapter.add(mPrefSafedriveVersion);

		mPrefMicomVersion = PrefListItem.newRightText(4, resources.getString(R.string.common_micom_version));
		if(ModelFunction.get().supportsMicomVersion())
			mListAdapter.add(mPrefMicomVersion);
		
		mPrefMemSize = PrefListItem.newRightText(5, resources.getString(R.string.common_memorycard_size));
		mListAdapter.add(mPrefMemSize);
		
		mPrefLocalId = PrefListItem.newRightText(6, resources.getString(R.string.common_local_id));
		mListAdapter.add(mPrefLocalId);

		AmbaSetting setting = getSetting();
		mPrefModel.mSubText = setting.get_product_name();
		mPrefFirmwareVersion.mSubText = setting.get_version();
		mPrefSafedriveVersion.mSubText = Util.getVersionString(setting.get_driving_guide_version());
		// These dashes are placeholders that updateMicomVersion and updateSpace overwrite a few
		// steps later.
		mPrefMicomVersion.mSubText = "-";
		mPrefMemSize.mSubText = "-";
		// The local id is shown as its plain decimal value.
		mPrefLocalId.mSubText = String.valueOf(setting.get_local_id());

		updateMicomVersion();
		updateSpace();

		mListAdapter.notifyDataSetChanged();
	}
	
	private void updateSpace()
	{
		AmbaRemoteStatus.Space space = AmbaConnection.getInstance().getCachedSpaceStatus();
		// Kilobytes become gigabytes by dividing by 1024 twice. For example, 31116288 KB gives
		// about 29.67 and is shown as "29.7GB".
		double freeGb = space.freeKb / 1024.0 / 1024.0;
		double totalGb = space.totalKb / 1024.0 / 1024.0;
		// Free space comes first, then total. The default locale decides the decimal separator, so
		// some locales show a comma.
		String spaceString = String.format(Locale.getDefault(), "%.1fGB/%.1fGB", freeGb, totalGb);
		mPrefMemSize.mSubText = spaceString;
		mListAdapter.notifyDataSetChanged();
	}

	private void updateMicomVersion()
	{
		AmbaRemoteStatus.Device device = AmbaConnection.getInstance().getCachedDeviceStatus();
		// The micom version is shown as the raw number from the cached device status, with no
		// formatting.
		mPrefMicomVersion.mSubText = String.valueOf(device.micomVersion);
	}

	@Override
	protected void onItemSelected(int id)
	{
	}
}

package com.jaltato.dashcam.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.adapter.PrefListAdapter;
import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.amba.core.AmbaSetting;
import com.jaltato.dashcam.amba.protocol.AmbaResultListener;
import com.jaltato.dashcam.common.RuntimeEnv;
import com.jaltato.dashcam.data.PrefListItem;
import com.jaltato.dashcam.util.Logger;

/**
 * Base for settings list screens. Subclasses fill the list and handle taps by item id.
 */
public abstract class PrefBaseFrag extends MachLinkFragment {

	private static final String TAG = "PrefBaseFrag";

	protected ListView mPrefList;
	protected PrefListAdapter mListAdapter;

	// Cached Setting
	protected AmbaSetting mSetting = null;

	/**
	 * Takes a copy of the connection's setting on first use, and edits go to that copy. mSetting
	 * stays null until something asks for it, which saveSettingIfChanged reads as nothing edited.
	 */
	protected AmbaSetting getSetting() {
		if (mSetting == null) {
			mSetting = AmbaConnection.getInstance().getSetting().getCopy();
		}
		return mSetting;
	}

	/**
	 * runnable runs at once when nothing was copied or the copy equals the live setting, otherwise
	 * after a successful save. A failed save shows a failure toast, keeps the copy and skips it.
	 */
	protected void saveSettingIfChanged(final Runnable runnable) {
		// This will check Setting Only. Not for Preference.
		if (mSetting == null) {
			// Setting was not changed.
			// Don't need to apply setting internally.
			if (runnable != null) {
				runnable.run();
			}
			return;
		}
		final AmbaConnection amba = AmbaConnection.getInstance();
		final AmbaSetting ambasetting = amba.getSetting();
		if (ambasetting.equals(mSetting) == false) {
			showFullProgress();
			Logger.v(TAG, "Setting Changed. Saving..");
			amba.saveSetting(mSetting, new AmbaResultListener() {
				@Override
				public void onResult(boolean success) {
					Logger.v(TAG, "Setting Save Done.");
					hideFullProgress();
					if (!success) {
						Toast.makeText(mActivity, R.string.msg_request_failed, Toast.LENGTH_SHORT).show();
						return;
					}
					Toast.makeText(mActivity, R.string.msg_config_applied, Toast.LENGTH_SHORT).show();
					// Setting was changed.
					// Applied setting already.
					mSetting = null;
					// The copy is dropped so the next getSetting re-reads the saved setting.
					if (runnable != null) {
						runnable.run();
					}
				}
			});
		} else {
			// Setting was not changed.
			// Don't need to apply setting internally.
			Logger.v(TAG, "Setting Not Changed");
			if (runnable != null) {
				runnable.run();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.frag_listview_only, container, false);
		mPrefList = (ListView) contentView.findViewById(R.id.lv_listview);
		mListAdapter = new PrefListAdapter(getActivity());
		mPrefList.setAdapter(mListAdapter);
		mPrefList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PrefListItem item = mListAdapter.getItem(position);
				if (item != null) {
					onItemSelected(item.id);
				}
			}
		});
		// Runs after the adapter is attached so subclasses can fill it directly.
		setListItems();

		mActivity.setSwipeAreaTouchListener(mPrefList);

		mActivity.applyTypefaceRecursive((ViewGroup) contentView);
		mListAdapter.setTypeface(RuntimeEnv.getInstance(mActivity).getTypeface());

		return contentView;
	}

	protected abstract void setListItems();
	protected abstract void onItemSelected(int itemId);
}

/*
 * Builds the dashcam app's side menu: a ListView of section headers and selectable items from a
 * model-specific MenuSet, plus a live-view button, a connection switch and an optional countdown
 * label. updateModel picks the MenuSet from the camera's model before the layout is inflated, and
 * the adapter reads that set for every row. Item clicks pass connection and online checks, record
 * the selected item, refresh the list and ask MainActivity to switch fragments. The public
 * setOnline and setActiveMenuByLabelResourceId change the shared online flag and selection;
 * setOnline reads mContainer, so it needs onCreateView to have run first.
 */
package com.jaltato.dashcam.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.activity.LiveviewActivity;
import com.jaltato.dashcam.activity.MainActivity;
import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.amba.protocol.Enums.AmbaConnectionState;
import com.jaltato.dashcam.amba.protocol.Enums.AmbaModel;
import com.jaltato.dashcam.common.Definition;
import com.jaltato.dashcam.common.RuntimeEnv;
import com.jaltato.dashcam.common.Util;
import com.jaltato.dashcam.model.menu.F750Menu;
import com.jaltato.dashcam.model.menu.F770Menu;
import com.jaltato.dashcam.model.menu.IB01AuMenu;
import com.jaltato.dashcam.model.menu.IB01Menu;
import com.jaltato.dashcam.model.menu.MenuSet;
import com.jaltato.dashcam.model.menu.MenuSet.MenuItem;
import com.jaltato.dashcam.model.menu.X350Menu;
import com.jaltato.dashcam.util.Logger;

public class MenuFrag extends Fragment {

	/**
	 * Caches a row's label and icon views in the row tag so recycled rows skip findViewById. The
	 * item-click listener also uses this tag type to tell item rows from section rows, whose tag
	 * is a bare TextView.
	 */
	static class Holder {
		TextView textView;
		ImageView iconView;
	}

	private View mContainer;
	private ListView mListView;
	private TextView debugView;
	private MenuSet mMenu;

	private View mLiveButtonView;

	/**
	 * While false, rows not marked alwaysOn are dimmed and ignore clicks, and the live button does
	 * nothing.
	 */
	private boolean online;

	private static final String TAG = "MenuFrag";

	// Debug Method
	Runnable debugRunnable = new Runnable() {
		@Override
		public void run() {
			updateTimeToDisconnect();
		}
	};

	@Override
	public void onResume() {
		Logger.w(TAG, "onResume");
		super.onResume();
		updateTimeToDisconnect();
	}

	@Override
	public void onPause() {
		if (debugView != null) {
			debugView.removeCallbacks(debugRunnable);
		}
		super.onPause();
	}

	/**
	 * Shows the milliseconds left before disconnect as seconds with one decimal, so 1500 ms
	 * becomes "1.5". It reposts itself every 100 ms until the value reaches zero, and onPause
	 * removes the pending callback. It does nothing while debugView is null.
	 */
	public void updateTimeToDisconnect() {
		if (debugView == null) {
			return;
		}
		// DEBUG Display seconds
		AmbaConnection amba = AmbaConnection.getInstance();

		int ms = amba.getMillisToDisconnect();

		// A negative value clamps to 0, so the label reads "0.0" and the early return below ends
		// the polling loop.
		if (ms < 0) {
			ms = 0;
		}
		double seconds = ((double) ms) / 1000;

		String txt = String.format("%.1f", seconds);

		debugView.setText(txt);

		if (ms <= 0) {
			return;
		}

		final int updateFrequency = 100; // msecs
		debugView.postDelayed(debugRunnable, updateFrequency);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Logger.w(TAG, "onCreateView");

		// Chooses the menu set first so the adapter attached below already has rows to report.
		updateModel();

		mContainer = inflater.inflate(R.layout.frag_menu, container, false);

		// The listener returns false, so touches are recorded as UI activity but still reach child
		// views.
		mContainer.setOnTouchListener(mUiEventListener);

		Switch sw = (Switch) mContainer.findViewById(R.id.sw_connection);

		// setOnline also flips this switch in code, which fires this listener too. setOnline only
		// calls setChecked when the state differs, so no extra connect or disconnect is issued.
		sw.setOnCheckedChangeListener(connectionButtonListener);

		mLiveButtonView = mContainer.findViewById(R.id.menu_id_live_view);

		mLiveButtonView.setOnClickListener(mOnLiveClickListener);

		mListView = (ListView) mContainer.findViewById(R.id.menu_listview);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(mListScrollListener);
		mListView.setOnItemClickListener(mListItemClickListener);

		// The fixed header and the list both get the slide-menu width so their edges line up.
		int swidth = RuntimeEnv.getInstance(getActivity()).getSlideMenuWidth();
		setWidth(mContainer.findViewById(R.id.fixed_container), swidth);
		setWidth(mListView, swidth);
		return mContainer;
	}

	/**
	 * A view without LayoutParams is logged and left unchanged.
	 */
	private void setWidth(View view, int width) {
		LayoutParams param = view.getLayoutParams();
		if (param == null) {
			Logger.e(TAG, "LayoutParams is null for: " + view);
			return;
		}
		param.width = width;
		view.setLayoutParams(param);
	}

	/**
	 * Debug helper that logs each view's bounds, text and class, adding one space of indent per
	 * level of nesting.
	 */
	private void printView(String leadingSpace, View v) {
		String text = "";
		if (v instanceof TextView) {
			text = (String) ((TextView) v).getText();
		}

		Logger.v(TAG, "-" + leadingSpace + "(" + v.getLeft() + "," + v.getTop() + "," + v.getWidth() + ","
				+ v.getHeight() + ") " + text + " " + v.getClass().getSimpleName());

		if (v instanceof ViewGroup) {
			ViewGroup vgroup = (ViewGroup) v;

			int childCount = vgroup.getChildCount();
			if (childCount > 0) {
				String leading = leadingSpace + " ";
				for (int i = 0; i < childCount; i++) {
					printView(leading, vgroup.getChildAt(i));
				}
			}
		}
	}

	/**
	 * Maps the clicked item's label resource to a fragment tag, and both firmware labels lead to
	 * the same FIRMWARE fragment. Unknown labels are logged and return before the selection
	 * changes. Otherwise the selection is stored and the list refreshed before switching, so the
	 * highlight matches the new fragment.
	 */
	private void onMenuItemClick(MenuItem mi) {
		int fragid = -1;
		switch (mi.labelResId) {
		case R.string.menu_drive_rec:
			fragid = Definition.FragmentTag.DRIVE_REC;
			break;

		case R.string.menu_drive_event:
			fragid = Definition.FragmentTag.DRIVE_EVENT;
			break;

		case R.string.menu_parking_motion:
			fragid = Definition.FragmentTag.PARKING_MOTION;
			break;

		case R.string.menu_parking_event:
			fragid = Definition.FragmentTag.PARKING_EVENT;
			break;

		case R.string.menu_parking_video:
			fragid = Definition.FragmentTag.PARKING_VIDEO;
			break;
			
		case R.string.menu_manual_rec:
			fragid = Definition.FragmentTag.MANUAL_REC;
			break;

		case R.string.menu_mem_mamage:
			fragid = Definition.FragmentTag.MANAGE_MEM;
			break;

		case R.string.menu_dualsave_manage:
			fragid = Definition.FragmentTag.MANAGE_DUALSAVE;
			break;

		case R.string.menu_blackbox_setting:
			fragid = Definition.FragmentTag.BBOX_SETTING;
			break;

		case R.string.menu_wifi_setting:
			fragid = Definition.FragmentTag.WIFI_SETTING;
			break;

		case R.string.menu_app_info:
			fragid = Definition.FragmentTag.APP_INFO;
			break;

		case R.string.menu_blackbox_info:
			fragid = Definition.FragmentTag.BBOX_INFO;
			break;

		case R.string.menu_gps_info:
			fragid = Definition.FragmentTag.GPS_INFO;
			break;

		case R.string.menu_downloads:
			fragid = Definition.FragmentTag.DOWNLOADS;
			break;

		case R.string.menu_firmware:
		case R.string.menu_firmware_ib01:
			fragid = Definition.FragmentTag.FIRMWARE;
			break;

		default:
			Logger.e(TAG, "Not handled item: " + mi.labelResId);
			return;
		}

		mSelectedMenuItem = mi;
		mAdapter.notifyDataSetChanged();

		((MainActivity) getActivity()).switchToFragment(fragid);

	}

	/**
	 * getMenuItemView and setActiveMenuByLabelResourceId compare this item by labelResId, not by
	 * object identity.
	 */
	private MenuItem mSelectedMenuItem;

	/**
	 * Scroll state changes and scroll movement both count as UI activity.
	 */
	private OnScrollListener mListScrollListener = new OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			Util.updateUIEvent();
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			Util.updateUIEvent();
		}
	};

	private OnItemClickListener mListItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Util.updateUIEvent();
			AmbaConnection ac = AmbaConnection.getInstance();
			// Navigation is refused only while connected but not ready. A disconnected state
			// passes here and is gated by the online check further down.
			if (ac.getConnectionState() == AmbaConnectionState.Connected
					&& ac.isReady() == false) {
				Logger.w(TAG, "Doing something. Canceling Menu Navigation");
				return;
			}
			Object otag = view.getTag();
			if (otag == null) {
				Logger.w(TAG, "List item doesn't have tag. Bug?");
				return;
			}
			// Section rows carry a TextView tag, so this check keeps headers from being selected.
			if ((otag instanceof Holder) == false) {
				Logger.v(TAG, "Tag is not a Holder: " + otag);
				return;
			}

			MenuItem mi = mMenu.getMenuItems().get(position);
			// While offline, only items flagged alwaysOn can navigate.
			if (online == false && mi.alwaysOn == false) {
				Logger.v(TAG, "Not online and the item is not on: " + mi.labelResId);
				return;
			}
			
			Logger.v(TAG, "OnItemClick: MenuIndex = " + position);

			onMenuItemClick(mi);
		}
	};

	private OnClickListener mOnLiveClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (online == false) {
				Logger.w(TAG, "Not live");
				return;
			}
			((MainActivity) getActivity()).openActivity(LiveviewActivity.class, MainActivity.REQUEST_CODE_LIVE);
		}
	};

	private View.OnTouchListener mUiEventListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			Util.updateUIEvent();
			return false;
		}
	};

	/**
	 * Uses two view types, 0 for sections and 1 for items, so a recycled convertView always has
	 * the matching layout. getCount returns 0 while mMenu is null, so the other methods run only
	 * once a menu exists.
	 */
	private BaseAdapter mAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			if (mMenu == null) {
				return 0;
			}
			return mMenu.getMenuItems().size();
		}

		@Override
		public Object getItem(int position) {
			return mMenu.getMenuItems().get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			MenuItem mi = mMenu.getMenuItems().get(position);
			if (mi.isSection()) {
				return 0;
			}
			return 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuItem mi = mMenu.getMenuItems().get(position);
			if (mi.isSection()) {
				return getSectionView(mi, convertView, parent);
			}
			return getMenuItemView(mi, convertView, parent);
		}
	};

	private OnCheckedChangeListener connectionButtonListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			AmbaConnection ac = AmbaConnection.getInstance();
			if (isChecked) {
				ac.connect(getActivity());
			} else {
				ac.disconnect();
			}
		}
	};

	/**
	 * Reuses convertView when its tag is a TextView. Otherwise it inflates menu_label and stores
	 * the label view as the tag.
	 */
	private View getSectionView(MenuItem mi, View convertView, ViewGroup parent) {
		TextView labelView = null;
		if (convertView != null) {
			Object otag = convertView.getTag();
			if (otag != null && otag instanceof TextView) {
				labelView = (TextView) otag;
			}
		}
		if (labelView == null) {
			convertView = getInflater().inflate(R.layout.menu_label, parent, false);
			labelView = (TextView) convertView
					.findViewById(R.id.tv_menu_label);
			convertView.setTag(labelView);
			convertView.setFocusable(true);
		}
		labelView.setText(mi.labelResId);

		return convertView;
	}

	/**
	 * Reuses convertView only when its tag is a Holder, then rebinds text and icon and applies the
	 * enabled and selected look.
	 */
	private View getMenuItemView(MenuItem mi, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView != null) {
			Object otag = convertView.getTag();
			if (otag != null && otag instanceof Holder) {
				holder = (Holder) otag;
			}
		}
		if (holder == null) {
			convertView = getInflater().inflate(R.layout.menu_item, parent, false);
			holder = new Holder();
			holder.textView = (TextView) convertView
					.findViewById(R.id.tv_menu_item);
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.iv_menu_icon);

			convertView.setTag(holder);
		}
		holder.textView.setText(mi.labelResId);
		holder.iconView.setImageResource(mi.imageResId);

		// Disabled rows are drawn at 0.3 alpha, the same dimming setOnline applies to the live
		// button.
		boolean enabled = online || mi.alwaysOn;
		float alpha = enabled ? 1 : 0.3f;
		convertView.setAlpha(alpha);
		convertView.setFocusable(!enabled);

		// Text and icon get the selected state together, keyed by label id.
		boolean select = (mi.labelResId == mSelectedMenuItem.labelResId);
		holder.textView.setSelected(select);
		holder.iconView.setSelected(select);

		return convertView;
	}

	private LayoutInflater getInflater() {
		return getActivity().getLayoutInflater();
	}

	/**
	 * Does nothing when the label is already selected. If no item matches, the previous selection
	 * stays but the list is still refreshed.
	 */
	public void setActiveMenuByLabelResourceId(int labelRes) {
		if ((mSelectedMenuItem != null)
				&& (mSelectedMenuItem.labelResId == labelRes)) {
			Logger.v(TAG, "Already selected as ActiveMenu: " + labelRes);
			return;
		}
		for (MenuItem mitem : mMenu.getMenuItems()) {
			if (mitem.labelResId == labelRes) {
				mSelectedMenuItem = mitem;
				break;
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Updates the connection label, its colour and the switch to match the state, then redraws the
	 * rows, which read online for their alpha.
	 */
	public void setOnline(boolean on) {

		this.online = on;
		Switch sw = (Switch) mContainer.findViewById(R.id.sw_connection);
		TextView tv = (TextView) mContainer.findViewById(R.id.connectionTypeText);
		Resources res = getActivity().getResources();
		if (on == true) {
			tv.setText(R.string.menu_label_wifi);
			tv.setTextColor(res.getColor(R.color.title_wifi_connection_enabled));
			if (sw.isChecked() == false) {
				sw.setChecked(true);
			}
		} else {
			// Going offline moves the highlight to the downloads entry.
			setActiveMenuByLabelResourceId(R.string.menu_downloads);

			tv.setText(R.string.title_wifi_disconnection);
			tv.setTextColor(res.getColor(R.color.title_wifi_connection_disabled));
			if (sw.isChecked()) {
				sw.setChecked(false);
			}
		}
		float alpha = on ? 1 : 0.3f;
		mContainer.findViewById(R.id.menu_id_live_view).setAlpha(alpha);

		// Redraws every row so the new online flag changes each row's alpha.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Opens a remote MP4 in whatever app handles ACTION_VIEW for the video/mp4 type.
	 */
	protected void test2() {
		 Uri webpage = Uri.parse("http://video-host.example/vid_28802.mp4");
		 Intent intent = new Intent(Intent.ACTION_VIEW);
		 intent.setDataAndType(webpage, "video/mp4");
		 getActivity().startActivity(intent);
	}

	protected void test3() {
	}

	/**
	 * Starts LiveviewActivity directly, without MainActivity.openActivity and its request code.
	 */
	private void test() {
		Intent intent = new Intent(getActivity(), LiveviewActivity.class);
		getActivity().startActivity(intent);
	}

	/**
	 * Returns early when the current set already matches the connected model. FA700 reuses the
	 * F770 set and XW10 reuses the X350 set. An unknown model is logged and mMenu keeps its
	 * previous value. The adapter is not refreshed here.
	 */
	public void updateModel() {
		AmbaModel model = AmbaConnection.getInstance().getModelId();

		if (mMenu != null && mMenu.getModel() == model) {
			Logger.v(TAG, "Same model. Ignoring.");
			return;
		}

		switch (model) {
		case F750:
			mMenu = new F750Menu();
			break;
		case IB01:
			mMenu = new IB01Menu();
			break;
		case IB01_AU:
			mMenu = new IB01AuMenu();
			break;
			
		case FA700:
		case F770:
			mMenu = new F770Menu();
			break;
		case X350:
			mMenu = new X350Menu();
			break;
		case XW10:
			mMenu = new X350Menu();
			break;
		default:
			Logger.e(TAG, "Cannot create model. Bug? model=" + model);
			return;
		}
		
		Logger.e(TAG, "Not Fully Implemented: updateModel()");
	}
}

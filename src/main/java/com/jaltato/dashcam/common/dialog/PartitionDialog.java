/*
 * Lets the user pick one memory partition preset from a list and previews its split as up to five
 * labelled bars. The constructor passes false and builds no content, so callers must assign items,
 * optionally call setValue, and then call the public setContents before show. Item clicks update
 * mSelectedIndex, the checkboxes and the bars, and Apply passes the selected item to mDelegate.
 */
package com.jaltato.dashcam.common.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltato.dashcam.R;

public class PartitionDialog extends DialogBase {

	public static class PartitionItem {
        public int		        titleResId;
		public String           title;
		public int				value;
		/**
		 * Five values drive the preview bars; any other length leaves the bars as laid out.
		 */
		public float[]			distribution;

		public PartitionItem(int titleId, int value, float[] distribution) {
            this.titleResId = titleId;
			this.value = value;
			this.distribution = distribution;
		}
	}

	public interface PartitionDialogDelegate {
		void onSubmit(PartitionItem item);
	}

	public PartitionItem[] items;
	/**
	 * Must be set before Apply is clicked, because onButton2Clicked calls it without a null check.
	 */
	public PartitionDialogDelegate mDelegate = null;

	/**
	 * Defaults to 0, so the first item is preselected unless setValue finds a match.
	 */
	private int mSelectedIndex = 0;
	private CheckBox[] mCheckbox;
	private View[] mGroup;
	private TextView[] mPercentage;
	private ImageView[] mGraph;

	public PartitionDialog(Context context) {
		super(context, false);

		setTitle(R.string.pref_name_memory_partition_setting);

		mButton1.setText(R.string.btn_cancel);
		mButton2.setText(R.string.btn_apply);
	}

	/**
	 * A value matching no item leaves the previous selection; with duplicates the first match
	 * wins. Calls made after setContents do not update the checkboxes or bars.
	 */
	public void setValue(int value) {
		int idx = 0;
		for(PartitionItem item : items) {
			if(item.value == value) {
				mSelectedIndex = idx;
				return;
			}
			idx++;
		}

	}

	public void setContents() {
		setContents(mContentArea);
	}

	@Override
	protected void setContents(RelativeLayout contents) {
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without attaching, so the tree can be filled before it is added to contents at
		// the end.
		LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.popup_partition, contents, false);

		LinearLayout listView = (LinearLayout) rootView.findViewById(R.id.vg_partition_list);
		LinearLayout parent = new LinearLayout(mContext);
		parent.setOrientation(LinearLayout.VERTICAL);

		int count = items.length;
		int selected = mSelectedIndex;
		mCheckbox = new CheckBox[count];

		for(int i=0; i<count; i++) {
			View itemView = inflater.inflate(R.layout.popup_partition_item, parent, false);
			TextView tv = (TextView)itemView.findViewById(R.id.tv_label);
			PartitionItem item = items[i];
			// A preset title takes priority; otherwise the resource string is resolved and stored
			// back into the item.
			String title = item.title;
			if(title == null)
				title = getContext().getResources().getString(item.titleResId);
			item.title = title;
			tv.setText(title);

			mCheckbox[i] = (CheckBox) itemView.findViewById(R.id.chk_selected);
			if(i == selected) {
				mCheckbox[i].setChecked(true);
			} else {
				mCheckbox[i].setChecked(false);
			}

			itemView.setClickable(true);
			// The tag holds the row index, which mItemClicked reads back as the new selection.
			itemView.setTag(i);
			itemView.setOnClickListener(mItemClicked);

			listView.addView(itemView);
		}

		// The layout provides five bar groups, matching the five distribution slots.
		mGroup = new View[5];
		mPercentage = new TextView[5];
		mGraph = new ImageView[5];

		mGroup[0] = rootView.findViewById(R.id.partition_group_1);
		mGroup[1] = rootView.findViewById(R.id.partition_group_2);
		mGroup[2] = rootView.findViewById(R.id.partition_group_3);
		mGroup[3] = rootView.findViewById(R.id.partition_group_4);
		mGroup[4] = rootView.findViewById(R.id.partition_group_5);

		mPercentage[0] = (TextView) rootView.findViewById(R.id.tv_partition_size_1);
		mPercentage[1] = (TextView) rootView.findViewById(R.id.tv_partition_size_2);
		mPercentage[2] = (TextView) rootView.findViewById(R.id.tv_partition_size_3);
		mPercentage[3] = (TextView) rootView.findViewById(R.id.tv_partition_size_4);
		mPercentage[4] = (TextView) rootView.findViewById(R.id.tv_partition_size_5);

		mGraph[0] = (ImageView) rootView.findViewById(R.id.iv_partition_graph_1);
		mGraph[1] = (ImageView) rootView.findViewById(R.id.iv_partition_graph_2);
		mGraph[2] = (ImageView) rootView.findViewById(R.id.iv_partition_graph_3);
		mGraph[3] = (ImageView) rootView.findViewById(R.id.iv_partition_graph_4);
		mGraph[4] = (ImageView) rootView.findViewById(R.id.iv_partition_graph_5);

		// set selected view
		setSelectedView();

		contents.addView(rootView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Whole numbers drop the decimals: 50 gives "50%" and 12.5 gives "12.5%". String.format uses
	 * the default locale, so the decimal separator may vary.
	 */
	private String floatToString(float f) {
		String result;
		if(f%1 == 0) {
			result = String.format("%.0f%%",f);
		} else {
			result = String.format("%.1f%%",f);
		}
		return result;
	}

	private void setSelectedView() {
		float[] value = items[mSelectedIndex].distribution;

		float density = mContext.getResources().getDisplayMetrics().density;
		// Bars are scaled so the largest value spans 150dp. Example: {50, 25, 25, 0, 0} at density
		// 2.0 gives maxSize 300 and maxVal 50, so the widths are 300, 150 and 150 px, and groups 4
		// and 5 are hidden.
		float maxSize = 150 * density;

		if(value.length == 5) {
			float maxVal = 0.f;
			// bar widths are scaled against the largest value
			for(float v : value) maxVal = Math.max(maxVal, v);
			for(int i=0; i<5; i++) {
				float checkVal = value[i];
				// Zero slots are hidden, which also means maxVal is above zero for the division
				// below whenever a slot is shown.
				if(checkVal == 0.f) {
					// hide
					mGroup[i].setVisibility(View.GONE);
					continue;
				}

				mGroup[i].setVisibility(View.VISIBLE);
				mPercentage[i].setText(floatToString(checkVal));

				ViewGroup.LayoutParams params = mGraph[i].getLayoutParams();
				params.width = (int)((checkVal / maxVal) * maxSize);
				mGraph[i].setLayoutParams(params);
			}
		}
	}

	@Override
	public void show() {

		super.show();
	}

	@Override
	protected boolean onButton2Clicked() {
		PartitionItem item = items[mSelectedIndex];
		mDelegate.onSubmit(item);
		return true;
	}


	@Override
	protected boolean onButton1Clicked() {
		// cancel
		return true;
	}

	private View.OnClickListener mItemClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Every checkbox is recomputed so that only the clicked row stays checked, and then
			// the bars are redrawn.
			mSelectedIndex = (Integer)v.getTag();

			for(int i=0; i<mCheckbox.length; i++) {
				mCheckbox[i].setChecked(mSelectedIndex == i);
			}

			setSelectedView();
		}
	};
}

/*
 * A tappable settings row that shows a setting name and the display text of its current int value,
 * with choices kept in insertion order. A tap opens a ListDialog that lists every item, with the
 * current item checked and disabled items marked. The dialog returns the chosen display text,
 * which is matched back to its item. The matched value is then stored, shown and reported to
 * OnValueChanged, but only when it differs. setIntValue updates quietly, without the listener.
 */
package com.jaltato.dashcam.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.adapter.PopupListAdapter;
import com.jaltato.dashcam.common.Util;
import com.jaltato.dashcam.common.dialog.ListDialog;

import java.util.ArrayList;

public class RadioSelector extends RelativeLayout {
	private Context mContext;
	private TextView mMainText, mSubText;
	private String mMainTextString;
	private OnValueChanged mChangeListener = null;
	/**
	 * Lookups take the first match, so a duplicate int value or display text always resolves to
	 * the earlier item.
	 */
	private ArrayList<ItemInfo> mItemList = new ArrayList<ItemInfo>();
	/**
	 * Stays 0 until set, and it need not match any item.
	 */
	private int mIntValue;

	public static interface OnValueChanged {
		public void onIntValueChanged(int newValue);
	}
	
	public static class ItemInfo {
		public String displayText;
		public int intValue;
		public boolean enabled = true;
		
		public ItemInfo(String dispStr, int value) {
			this.displayText = dispStr;
			this.intValue = value;
		}
	}
	
	public RadioSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
		LayoutInflater.from(mContext).inflate(R.layout.view_main_sub_text, this, true);

		mMainText = (TextView)findViewById(R.id.tv_main_text);
		mSubText = (TextView)findViewById(R.id.tv_sub_text);

		setClickable(true);
		setOnClickListener(mThisClickListener);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.MainSubTextView);
		mMainTextString = a.getString(R.styleable.MainSubTextView_mainText);

		if (mMainTextString != null) {
			mMainText.setText(mMainTextString);
		} else {
			mMainTextString = "";
		}

		a.recycle();
	}

	public void setChangeListener(OnValueChanged listener) {
		mChangeListener = listener;
	}

	public void setIntValue(int value) {
		mIntValue = value;
		// A value with no item shows empty text, and addItem does not refresh the label, so items
		// should be added before setting the value.
		mSubText.setText(getDisplayText(value));
	}
	
	public int getIntValue() {
		return mIntValue;
	}
	
	private String getDisplayText(int value) {
		String displayText = "";
		
		for(ItemInfo item : mItemList) {
			if(item.intValue == value) {
				displayText = item.displayText;
				break;
			}
		}
		
		return displayText;
	}

	public void addItem(ItemInfo info) {
		mItemList.add(info);
	}

	public ItemInfo getItemByIntValue(int intValue) {
		for(ItemInfo item : mItemList) {
			if(item.intValue == intValue) {
				return item;
			}
		}
		
		return null;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// The labels are greyed along with the row, and a disabled row stops opening the dialog.
		mMainText.setEnabled(enabled);
		mSubText.setEnabled(enabled);
		super.setEnabled(enabled);
	}
	
	/**
	 * Affects only how the item appears in the next dialog, which is built fresh on each tap.
	 */
	public void setEnable(int intValue, boolean enable) {
		ItemInfo item = getItemByIntValue(intValue);
		if(item != null) {
			item.enabled = enable;
		}
	}
	
	private OnClickListener mThisClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Util.updateUIEvent();
			
			ListDialog dialog = new ListDialog(mContext);
			dialog.setTitle(mMainTextString);
			
			PopupListAdapter.PopupListItem popupItem;
			for (RadioSelector.ItemInfo item  : mItemList) {
				popupItem = new PopupListAdapter.PopupListItem(item.displayText);
				popupItem.isChecked = item.intValue == mIntValue;
				popupItem.enabled = item.enabled;
				dialog.addListItem(popupItem);
			}
			dialog.setListener(mOnDialogSubmit);
			
			dialog.show();
		}
	};
	
	private ListDialog.ListDialogListener mOnDialogSubmit = new ListDialog.ListDialogListener() {
		@Override
		public void onItemClicked(String item, Dialog dialog) {
			// do nothing
		}
		
		@Override
		public void onSubmit(String... values) {
			ItemInfo selectedItem = null;
			for(ItemInfo item : mItemList) {
				// The choice comes back as display text, so items that share a text cannot be told
				// apart and the first one wins.
				if(item.displayText.equals(values[0])) {
					selectedItem = item;
					break;
				}
			}
			
			// Picking the current item again changes nothing and does not call the listener.
			if(selectedItem != null && selectedItem.intValue != mIntValue) {
				mIntValue = selectedItem.intValue;
				mSubText.setText(selectedItem.displayText);
				if (mChangeListener != null) {
					mChangeListener.onIntValueChanged(selectedItem.intValue);
				}
			}
		}
	};
}

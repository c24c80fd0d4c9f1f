/*
 * A tappable settings row for an LED choice that shows a setting name and the display text of its
 * current int value. Each item carries a sub text and an animation. A tap opens a
 * SecurityLedListDialog that lists every item with its sub text and animation, the current one
 * checked and disabled ones marked. The returned display text is matched back to its item, which
 * is then stored, shown and reported through the RadioSelector.OnValueChanged listener, but only
 * when its value differs. setIntValue updates quietly, without the listener.
 */
package com.jaltato.dashcam.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.adapter.SecurityLedListAdapter;
import com.jaltato.dashcam.common.Util;
import com.jaltato.dashcam.common.dialog.ListDialog;
import com.jaltato.dashcam.common.dialog.SecurityLedListDialog;

import java.util.ArrayList;

public class SecurityLedSelector extends RelativeLayout {
	private Context mContext;
	private TextView mMainText, mSubText;
	private String mMainTextString;
	private RadioSelector.OnValueChanged mChangeListener = null;
	/**
	 * Kept in add order; lookups take the first match, so duplicate values or texts resolve to the
	 * earlier item.
	 */
	private ArrayList<LedItemInfo> mItemList = new ArrayList<LedItemInfo>();
	/**
	 * Stays 0 until set, and it need not match any item.
	 */
	private int mIntValue;

	public static class LedItemInfo {
		public String displayText;
		public String displaySubText;
		public int intValue;
		/**
		 * Passed by reference to every dialog built from this item.
		 */
		public AnimationDrawable animationDrawable;
		public boolean enabled = true;
		
		public LedItemInfo(String txt, String subTxt, int value, AnimationDrawable drawable) {
			this.displayText = txt;
			this.displaySubText = subTxt;
			this.intValue = value;
			this.animationDrawable = drawable;
		}
	}
	
	public SecurityLedSelector(Context context, AttributeSet attrs) {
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

	public void setChangeListener(RadioSelector.OnValueChanged listener) {
		mChangeListener = listener;
	}

	public void setIntValue(int value) {
		mIntValue = value;
		// A value with no item shows empty text, and later addItem calls do not refresh it, so
		// items should be added first.
		mSubText.setText(getDisplayText(value));
	}
	
	public int getIntValue() {
		return mIntValue;
	}
	
	private String getDisplayText(int value) {
		String displayText = "";
		
		for(LedItemInfo item : mItemList) {
			if(item.intValue == value) {
				displayText = item.displayText;
				break;
			}
		}
		
		return displayText;
	}

	public void addItem(LedItemInfo info) {
		mItemList.add(info);
	}

	public LedItemInfo getItemByIntValue(int intValue) {
		for(LedItemInfo item : mItemList) {
			if(item.intValue == intValue) {
				return item;
			}
		}
		
		return null;
	}
	
	/**
	 * Affects only the next dialog, since each tap rebuilds the list from mItemList.
	 */
	public void setEnable(int intValue, boolean enable) {
		LedItemInfo item = getItemByIntValue(intValue);
		if(item != null) {
			item.enabled = enable;
		}
	}
	
	private OnClickListener mThisClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Util.updateUIEvent();
			
			SecurityLedListDialog dialog = new SecurityLedListDialog(mContext);
			dialog.setTitle(mMainTextString);
			
			SecurityLedListAdapter.SecurityLedItem item;
			for (SecurityLedSelector.LedItemInfo it  : mItemList) {
				item = new SecurityLedListAdapter.SecurityLedItem(it.displayText, it.displaySubText, it.animationDrawable);
				// Exactly the item whose value equals mIntValue is checked; none is checked if
				// nothing matches.
				item.isChecked = it.intValue == mIntValue;
				item.enabled = it.enabled;
				dialog.addListItem(item);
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
			LedItemInfo selectedItem = null;
			for(LedItemInfo item : mItemList) {
				// The selection is identified by display text, so items that share a text cannot
				// be told apart and the first one wins.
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

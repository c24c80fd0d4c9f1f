/*
 * Shows the security LED choices in a popup list, each row with main and sub text, an optional
 * animation image and a checkbox drawn as a radio button or a checkbox, or hidden. Rows take their
 * checked and enabled state only from the item. An item's animation runs while the item is checked
 * and is rewound and stopped when it is not.
 */
package com.jaltato.dashcam.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.adapter.PopupListAdapter.CheckType;
import com.jaltato.dashcam.adapter.PopupListAdapter.PopupListItem;

public class SecurityLedListAdapter extends ArrayAdapter<SecurityLedListAdapter.SecurityLedItem> {

	private Context mContext;
	/**
	 * Radio style unless setCheckType changes it; getView reads it on every bind.
	 */
	private CheckType mCheckType = CheckType.RADIO;
	private class ViewHolder {
		public CheckBox checkBox;
		public TextView mainText;
		public TextView subText;
		public ImageView animationView;
	}
	
	/**
	 * Adds sub text and an optional frame animation to a popup list item; the drawable lives on
	 * the item, so the same drawable keeps its state across rebinds.
	 */
	public static class SecurityLedItem extends PopupListItem {
		public String subText;
		public AnimationDrawable animationDrawable;
		
		public SecurityLedItem(String mainText, String subText, AnimationDrawable animationDrawable) {
			super(mainText);
			this.subText = subText;
			this.animationDrawable = animationDrawable;
		}
	}
	
	public SecurityLedListAdapter(Context context) {
		// Resource 0 because getView inflates its own layout.
		super(context, 0);
		mContext = context;
	}
	
	public void setCheckType(CheckType checkType) {
		mCheckType = checkType;
	}
	
	public CheckType getCheckType() {
		return mCheckType;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		if (v == null) {
			v = LayoutInflater.from(mContext).inflate(R.layout.popup_security_led_item, parent, false);
			holder = new ViewHolder();
			holder.checkBox = (CheckBox)v.findViewById(R.id.chk_popup_item);
			holder.mainText = (TextView)v.findViewById(R.id.tv_popup_item_main_text);
			holder.subText = (TextView)v.findViewById(R.id.tv_popup_item_sub_text);
			holder.animationView = (ImageView)v.findViewById(R.id.tv_popup_item_animation_image);
			// The checkbox cannot take focus or clicks, so taps reach the row and its state
			// changes only through item.isChecked.
			holder.checkBox.setFocusable(false);
			holder.checkBox.setClickable(false);
			v.setTag(holder);
		} else {
			holder = (ViewHolder)v.getTag();
		}
		// NONE hides the checkbox; the two other types show it and swap its background.
		holder.checkBox.setVisibility(View.VISIBLE);
		if (mCheckType == CheckType.RADIO)
			holder.checkBox.setBackgroundResource(R.drawable.selector_radio);
		else if (mCheckType == CheckType.CHECKBOX)
			holder.checkBox.setBackgroundResource(R.drawable.selector_checkbox);
		else if (mCheckType == CheckType.NONE)
			holder.checkBox.setVisibility(View.GONE);
		SecurityLedItem item = getItem(position);
		holder.mainText.setText(item.mainText);
		holder.subText.setText(item.subText);
		holder.checkBox.setChecked(item.isChecked);
		holder.checkBox.setEnabled(item.enabled);
		if (item.animationDrawable != null) {
			holder.animationView.setVisibility(View.VISIBLE);
			// Shown as the image's background, not its image content.
			holder.animationView.setBackgroundDrawable(item.animationDrawable);
			
			// Starts when the item is checked and the animation is idle, and keeps playing while
			// it stays checked. An unchecked item rewinds to frame 0 and stops.
			if (!item.animationDrawable.isRunning() && item.isChecked) {
				item.animationDrawable.start();
			} else if (!item.isChecked) {
				item.animationDrawable.selectDrawable(0);
				item.animationDrawable.stop();
			}
		} else {
			// Items without an animation hide the image view, which also clears it on a recycled
			// row.
			holder.animationView.setVisibility(View.GONE);
		}
		return v;
	}
}

/*
 * Renders popup list rows, each with a text and a non-interactive check indicator, from
 * PopupListItem entries. The indicator's look (radio, checkbox or hidden) is one setting for the
 * whole adapter, while checked and enabled state come from each item.
 */
package com.jaltato.dashcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jaltato.dashcam.R;

public class PopupListAdapter extends ArrayAdapter<PopupListAdapter.PopupListItem> {
    private Context mContext;
    /**
     * Radio style is used until setCheckType changes it.
     */
    private CheckType mCheckType = CheckType.RADIO;

    public PopupListAdapter(Context context) {
        // Resource 0 is passed because getView inflates popup_list_item itself.
        super(context, 0);
        mContext = context;
    }

    public static class PopupListItem {
        public String mainText;
        public boolean isChecked = false;

        public boolean enabled = true;

        public PopupListItem(String mainText) {
            this.mainText = mainText;
        }

    }

    public enum CheckType {
        NONE,
        CHECKBOX,
        RADIO,
    }

    /**
     * Takes effect when rows are next bound; this setter does not refresh the list.
     */
    public void setCheckType(CheckType val) {
        mCheckType = val;
    }

    public CheckType getCheckType() {
        return mCheckType;
    }


    private class  ViewHolder {
        public TextView mMainText;
        public CheckBox mCheckBox;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.popup_list_item, parent, false);

            holder = new ViewHolder();
            holder.mMainText = (TextView) convertView.findViewById(R.id.tv_popup_item_text);
            holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.chk_popup_item);
            // With focus and clicks turned off, taps reach the list row and the box only shows the
            // item's state.
            holder.mCheckBox.setFocusable(false);
            holder.mCheckBox.setClickable(false);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Made visible on every bind because a recycled row may have been hidden while the type
        // was NONE.
        holder.mCheckBox.setVisibility(View.VISIBLE);
        if (mCheckType == CheckType.RADIO){
            holder.mCheckBox.setBackgroundResource(R.drawable.selector_radio);
        }else if (mCheckType == CheckType.CHECKBOX){
            holder.mCheckBox.setBackgroundResource(R.drawable.selector_checkbox);
        }else if (mCheckType == CheckType.NONE){
            holder.mCheckBox.setVisibility(View.GONE);
        }

        PopupListItem item = getItem(position);

        holder.mMainText.setText(item.mainText);
        holder.mCheckBox.setChecked(item.isChecked);
        // enabled affects only the check box; the text view keeps its own state.
        holder.mCheckBox.setEnabled(item.enabled);
        return convertView;
    }
}

/*
 * Binds settings-list rows from PrefListItem entries, recycling views through a holder. Each
 * item's type decides which one of the three secondary text views shows its sub text and how wide
 * the main text is. The arrow shows per item, and disabled items are not clickable.
 */
package com.jaltato.dashcam.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.common.Util;
import com.jaltato.dashcam.data.PrefListItem;

public class PrefListAdapter extends ArrayAdapter<PrefListItem> {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Only applied to rows inflated after it is set; rows already created keep their font.
     */
    private Typeface mTypeface = null;

    private class  ViewHolder {
        public TextView mMainText;
        public TextView mSubText;
        public TextView mLowerText;
        public TextView mRightSubText;
        public ImageView mSubArrow;
    }

    public PrefListAdapter(Context context){
        // The layout passed to the superclass is not used for rows, since getView inflates
        // list_item_pref itself.
        super(context, android.R.layout.simple_list_item_1);
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).isEnabled();
    }

    public void setTypeface(Typeface typeface) {
        mTypeface = typeface;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_pref, parent, false);
            holder = new ViewHolder();
            holder.mMainText = (TextView) convertView.findViewById(R.id.pref_main_text);
            holder.mSubText = (TextView) convertView.findViewById(R.id.pref_sub_text);
            holder.mLowerText = (TextView) convertView.findViewById(R.id.pref_lower_text);
            holder.mRightSubText = (TextView) convertView.findViewById(R.id.pref_sub_right_text);
            holder.mSubArrow = (ImageView) convertView.findViewById(R.id.pref_sub_arrow);
            convertView.setTag(holder);

            if (mTypeface != null){
                Util.applyTypefaceRecursive((ViewGroup)convertView, mTypeface);
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Entries are visibilities for the sub text, the right-side text and the lower text, in
        // that order; e.g. RIGHT_TEXT yields GONE, VISIBLE, GONE and puts mSubText in the
        // right-side view.
        int[] visibility;
        PrefListItem item = getItem(position);

        holder.mMainText.setText(item.mMainText);

        switch (item.mType) {
            case RIGHT_TEXT:
                visibility = new int[]{View.GONE, View.VISIBLE, View.GONE};
                holder.mRightSubText.setText(item.mSubText);
                break;
            case DUALSAVE_COUNT:
                visibility = new int[]{View.VISIBLE, View.GONE, View.GONE};
                holder.mSubText.setText(item.mSubText);
                break;
            case LOWER_TEXT:
                visibility = new int[]{View.GONE, View.GONE, View.VISIBLE};
                holder.mLowerText.setText(item.mSubText);
                break;
            // MAIN_TEXT_ONLY and any other unlisted type hide all three secondary views.
            default:
                visibility = new int[]{View.GONE, View.GONE, View.GONE};
                break;
        }

        // Set on every bind, since a recycled row may carry visibility left over from another
        // type.
        holder.mSubText.setVisibility(visibility[0]);
        holder.mRightSubText.setVisibility(visibility[1]);
        holder.mLowerText.setVisibility(visibility[2]);

        holder.mMainText.setEnabled(item.isEnabled());
        // The arrow shows only when mbShowArrow is true, and the same flag feeds the width choice
        // below.
        holder.mSubArrow.setVisibility(!item.mbShowArrow ? View.GONE : View.VISIBLE);

        // Main-text width: DUALSAVE_COUNT wraps its content, MAIN_TEXT_ONLY without an arrow spans
        // the row, and every other case takes 80% of the screen width.
        if (item.mType == PrefListItem.ViewType.DUALSAVE_COUNT) {
            final ViewGroup.LayoutParams layoutParams = holder.mMainText.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.mMainText.setLayoutParams(layoutParams);
        } else if ((item.mType == PrefListItem.ViewType.MAIN_TEXT_ONLY) && !item.mbShowArrow) {
            final ViewGroup.LayoutParams layoutParams = holder.mMainText.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            holder.mMainText.setLayoutParams(layoutParams);
        } else {
            final ViewGroup.LayoutParams layoutParams = holder.mMainText.getLayoutParams();
            DisplayMetrics display =  mContext.getResources().getDisplayMetrics();
            // E.g. a display 1080 pixels wide gives (int)(1080 * 0.8f) = 864 pixels.
            layoutParams.width = (int) (display.widthPixels * 0.8f);
            holder.mMainText.setLayoutParams(layoutParams);
            // Selected state is set only in this branch; the other branches leave whatever state
            // the view already had.
            holder.mMainText.setSelected(true);
        }

        return convertView;
    }
}

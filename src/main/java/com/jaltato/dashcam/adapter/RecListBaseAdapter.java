/*
 * Collects recorded camera files into a buffer, sorts them newest first, and turns them into a
 * display list of day headers interleaved with record rows, which getView renders from one shared
 * row layout. Callers add files with addItem, then rebuild through notifyDataSetChanged(true)
 * directly or through requestRefresh(true), which posts the rebuild to a Handler bound to the
 * thread that created the adapter. Selection lives in each file's selected flag, plus a running
 * counter that isAllSelect compares with the buffer size. After every rebuild or refresh the
 * subclass's onRefreshList is told whether the display list is empty.
 */
package com.jaltato.dashcam.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.amba.core.AmbaFile;
import com.jaltato.dashcam.amba.core.AmbaFile.Channel;
import com.jaltato.dashcam.common.Util;
import com.jaltato.dashcam.data.ListItem;
import com.jaltato.dashcam.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public abstract class RecListBaseAdapter extends BaseAdapter {

	/**
	 * Message codes handled by mHandler; requestRefresh and showError post them.
	 */
	private static final int MESSAGE_REFRESH_LIST = 1;
	private static final int MESSAGE_COPY_AND_REFRESH_LIST = 2;
	private static final int MESSAGE_ERROR_DIALOG = 3;
	
	protected static final String TAG = "RecListAdapter";
	
	protected Context mContext = null;
	protected Typeface mTypeface = null;
	/**
	 * Running count of checked records, changed by checkbox clicks, toggleItemCheck and
	 * setAllCheckList; clearList does not reset it.
	 */
	private int mCheckModeSelectedCount = 0;
	
	/**
	 * Formats the time text of each record row in getView.
	 */
	private SimpleDateFormat mTimeFormatter;
	private LayoutInflater mInflater = null;
	/**
	 * Display rows, headers and records together, rebuilt from mBufferList; getCount and getItem
	 * read this list, so the view only changes after a rebuild.
	 */
	private ArrayList<ListItem> mList = new ArrayList<ListItem>();
	private boolean mbEditMode = false;
	/**
	 * While true, checkbox clicks in getView are ignored and leave the counter alone.
	 */
	private boolean mbAllSelecting = false;
	private ItemListener mItemListener = null;
	
	static final int ITEM_SORT_OLDER = 1;		// positive number makes older item on bottom
	static final int ITEM_SORT_NEWER = -1;	// negative number makes newer item on top
	
	static final boolean ITEM_SORT_NEWER_FIRST = true;
	
	/**
	 * Unsorted input files from addItem; sorted in place on each rebuild, and its size is the
	 * total that isAllSelect compares with.
	 */
	private ArrayList<AmbaFile> mBufferList = new ArrayList<AmbaFile>();
	/**
	 * Orders files newest timeInMillis first; on equal times Front sorts above Rear, so a front
	 * and rear file with one timestamp sit next to each other and getView hides the divider
	 * between them.
	 */
	private Comparator<AmbaFile> mComparator = new Comparator<AmbaFile>() {
		
		@Override
		public int compare(AmbaFile lhs, AmbaFile rhs) {
			// latest timestamp should be in upper position
			if (lhs.timeInMillis > rhs.timeInMillis) return ITEM_SORT_NEWER;
			else if (lhs.timeInMillis < rhs.timeInMillis) return ITEM_SORT_OLDER;
			else {
				if (lhs.channel == Channel.Front &&
						rhs.channel == Channel.Rear) {
					// if channel is front, put in upper position
					return ITEM_SORT_NEWER;
				} else if (lhs.channel == Channel.Rear &&
						rhs.channel == Channel.Front) {
					// if channel is rear, put in lower position
					return ITEM_SORT_OLDER;
				} else {
					// Same channel at the same time falls back to path order, so the sort result
					// does not depend on input order.
					return lhs.path.compareTo(rhs.path);
				}
			}
		}
	};

	public enum ItemType {
		GROUP_HEADER,
		RECORD_ITEM
	}
	
	/**
	 * Needs a Context for the inflater and for the display time pattern taken from resources.
	 */
	public RecListBaseAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mTimeFormatter = new SimpleDateFormat(mContext.getResources().getString(R.string.format_display_time));
		// Times are formatted with zero UTC offset, so the text is the UTC reading of
		// timeInMillis, not the device's local time.
		mTimeFormatter.setTimeZone(TimeZone.getTimeZone("GMT0000"));
	}
	
	/**
	 * Appends without sorting or duplicate checks; nothing shows until a rebuild with
	 * notifyDataSetChanged(true).
	 */
	protected void addItem(AmbaFile item) {
		mBufferList.add(item);
	}
	
	protected void addItem(List<AmbaFile> list) {
		mBufferList.addAll(list);
	}
	
	public void setTypeface(Typeface typeface) {
		mTypeface = typeface;
	}
	
	/**
	 * Linear search for the first buffered file matching both time and channel; returns null when
	 * none matches.
	 */
	protected AmbaFile getBufferedItem(long timeInMillis, Channel channel) {
		for (AmbaFile item : mBufferList) {
			if (item.timeInMillis == timeInMillis && item.channel == channel) return item;
		}
		return null;
	}
	
	/**
	 * Empties both lists but leaves mCheckModeSelectedCount as it was.
	 */
	protected void clearList() {
		mBufferList.clear();
		mList.clear();
	}

	public void setEditMode(boolean val) {
		mbEditMode = val;
	}
	
	public boolean isEditMode() {
		return mbEditMode;
	}
	
	public static interface ItemListener {
		public abstract void onItemMenuClicked(AmbaFile item);
		public abstract void onItemCheckChanged(AmbaFile item, boolean bAllChecked);
	}
	
	public void setItemMenuClickedListener(ItemListener listener) {
		mItemListener = listener;
	}
	
	// Rebuilds the header/item list from the buffered files when requested.
	public void notifyDataSetChanged(boolean bRebuildList) {
		if (bRebuildList) {
			// Sorting first puts files of one day next to each other, which the single pass below
			// needs to emit each day header once.
			Collections.sort(mBufferList, mComparator);
			
			Resources res = mContext.getResources();
			// sdfDay gives a day key used only to detect day changes; sdfHeader builds the
			// localized header text from a resource pattern.
			SimpleDateFormat sdfDay = 
					new SimpleDateFormat("yyyyMMdd");
			SimpleDateFormat sdfHeader = 
					new SimpleDateFormat(res.getString(R.string.format_record_list_header),
							res.getConfiguration().locale);
			sdfDay.setTimeZone(TimeZone.getTimeZone("GMT0000"));
			sdfHeader.setTimeZone(TimeZone.getTimeZone("GMT0000"));
			
			synchronized(this) {
				mList.clear();
				if (mBufferList.size() > 0) {
					// The first file opens the first header, then a new header is added whenever
					// the day key changes, e.g. files A and B on one day and C on the day before
					// give: header, A, B, header, C.
					String prevDay = sdfDay.format(new Date(mBufferList.get(0).timeInMillis));
					String day;
					mList.add(ListItem.newHeader(sdfHeader.format(new Date(mBufferList.get(0).timeInMillis))));
					for (int i= 0; i< mBufferList.size(); i++) {
						AmbaFile item = mBufferList.get(i);
						day = sdfDay.format(new Date(item.timeInMillis));
						if (!day.equals(prevDay)) {
							mList.add(ListItem.newHeader(sdfHeader.format(new Date(item.timeInMillis))));
							prevDay = day;
						}
						mList.add(ListItem.newItem(item));
					}
				}
				// Reports emptiness to the subclass before observers are notified below.
				checkEmptyList();
			}
		}
		// Runs for both arguments, so false just redraws the current rows.
		super.notifyDataSetChanged();
	}

	/**
	 * Built with the creating thread's Looper, so the refresh and error-dialog work below runs on
	 * that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MESSAGE_REFRESH_LIST:
				// Plain refresh: re-reports emptiness and redraws without re-sorting or rebuilding
				// rows.
				checkEmptyList();
				notifyDataSetChanged();
				break;
			case MESSAGE_COPY_AND_REFRESH_LIST:
				notifyDataSetChanged(true);
				break;
			case MESSAGE_ERROR_DIALOG:
				Util.showErrorDialog(mContext, msg.arg1);
				break;
			}
		}
	};
	
	/**
	 * Posts instead of calling directly, so it can be called from any thread; the work runs later
	 * on mHandler's thread.
	 */
	public void requestRefresh(boolean bRebuildList) {
		if (bRebuildList)
			Message.obtain(mHandler, MESSAGE_COPY_AND_REFRESH_LIST).sendToTarget();
		else 
			Message.obtain(mHandler, MESSAGE_REFRESH_LIST).sendToTarget();
	}
	
	/**
	 * Walks the display rows, skipping headers, so the result is in on-screen order.
	 */
	public ArrayList<AmbaFile> getCheckedList() {
		ArrayList<AmbaFile> list = new ArrayList<AmbaFile>();	// array list without header

		synchronized (mList) {
			for (ListItem item : mList) {
				if (item.mType == ItemType.RECORD_ITEM) {
					if (item.mItem.selected == true)
						list.add(item.mItem);
				}
			}
		}
		return list;
	}
	
	/**
	 * Flips the file's flag and moves the counter the same way; the two must stay in step for
	 * isAllSelect to be right.
	 */
	public void toggleItemCheck(ListItem item) {
		synchronized (mList) {
			item.mItem.selected = !item.mItem.selected;

			if (item.mItem.selected)
				mCheckModeSelectedCount++;
			else
				mCheckModeSelectedCount--;

			int checked = mCheckModeSelectedCount;
			int count = mBufferList.size();
			Logger.v(TAG, "Selected=" + checked + " Count=" + count);
		}

		notifyDataSetChanged();
	}
	
	/**
	 * Sets every record row; the counter is set to the buffer size, which matches the number of
	 * record rows only after a rebuild has copied every buffered file into mList.
	 */
	public void setAllCheckList(boolean bCheck) {
		synchronized (mList) {
			for (ListItem item : mList) {
				if (item.mType == ItemType.RECORD_ITEM) {
					item.mItem.selected = bCheck;
				}
			}
			if (bCheck)
				mCheckModeSelectedCount = mBufferList.size();
			else
				mCheckModeSelectedCount = 0;
		}

		notifyDataSetChanged();
	}
	
	/**
     * Check is select all or not
     * Total count and checked count should be same to check select all.
     * 
     * @return true : select all, false : not all
     */
	public boolean isAllSelect() {
		int checked = mCheckModeSelectedCount;

		int count = mBufferList.size();
		Logger.v(TAG, "Selected=" + checked + " Count=" + count);

		// An empty buffer never counts as all selected, even though the counter is then equal to
		// it at 0.
		if (count > 0 && count == checked)
			return true;
		else
			return false;
	}
	
	/**
	 * Returns the live list, so callers see later rebuilds and their changes affect the adapter.
	 */
	public ArrayList<ListItem> getItemList() {
		return mList;
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public ListItem getItem(int position) {
		// Out-of-range positions give null; getView depends on this when it looks one row past the
		// last.
		if (position < 0 || position >= mList.size()) return null;
		return mList.get(position);
	}
	
	public abstract void onRefreshList(boolean isEmpty);
	
	/**
	 * The code rides in arg1 so the dialog is shown from mHandler's thread.
	 */
	protected void showError(int errorCode) {
		Message.obtain(mHandler, MESSAGE_ERROR_DIALOG, errorCode, 0).sendToTarget();
	}

	@Override
	public long getItemId(int i) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			// One layout holds both a header part and a record part; binding below shows one and
			// hides the other.
			convertView = mInflater.inflate(R.layout.list_item_record, parent, false);

			holder = new ViewHolder();
			holder.headerLayout = (RelativeLayout)convertView.findViewById(R.id.ll_item_header);
			holder.itemLayout = (RelativeLayout)convertView.findViewById(R.id.ll_item_record);
			holder.headerTitle = (TextView)convertView.findViewById(R.id.item_header_title);
			holder.timeTitle = (TextView)convertView.findViewById(R.id.tv_item_time);
			holder.length = (TextView)convertView.findViewById(R.id.tv_item_length);
			holder.thumbLayout = (FrameLayout)convertView.findViewById(R.id.vg_item_thumb_layout);
			holder.itemDivideLine = convertView.findViewById(R.id.item_divide_line);
			holder.checkbox = (CheckBox)convertView.findViewById(R.id.item_checkbox);
			holder.menuBtn = (Button)convertView.findViewById(R.id.btn_item_menu);

			// Attached once per inflated view; the clicked row is read from the checkbox tag,
			// which each bind in edit mode resets, so a recycled view acts on its current item.
			holder.checkbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Util.updateUIEvent();
					
					// Ignored while all-selecting or before any bind has tagged the checkbox.
					if (!mbAllSelecting && v.getTag() != null) {
						ListItem listItem = (ListItem)v.getTag();
						
						listItem.mItem.selected = ((CheckBox)v).isChecked();
						if (((CheckBox)v).isChecked())
							mCheckModeSelectedCount++;
						else
							mCheckModeSelectedCount--;
						Logger.v(TAG, "getView(), CheckBox: mCheckModeSelectedCount=" + mCheckModeSelectedCount);
						
						if (mItemListener != null) 
							mItemListener.onItemCheckChanged(listItem.mItem, isAllSelect());
					}
				}
			});
			// One shared listener for every row; it finds its row through the button's tag.
			holder.menuBtn.setOnClickListener(mItemMenuInternalListener);

			if (mTypeface != null) {
				// If typeface is assigned, apply it to every child view.
				Util.applyTypefaceRecursive((ViewGroup)convertView, mTypeface);
			}

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		final ListItem item = getItem(position);
		if (item != null) {
			if (item.mType == ItemType.GROUP_HEADER) {
				holder.headerLayout.setVisibility(View.VISIBLE);
				holder.itemLayout.setVisibility(View.GONE);
				holder.headerTitle.setText(item.mHeaderString);
				// Header rows are made focusable and record rows not.
				convertView.setFocusable(true);
			} else if (item.mType == ItemType.RECORD_ITEM) {
				convertView.setFocusable(false);
				holder.headerLayout.setVisibility(View.GONE);
				holder.itemLayout.setVisibility(View.VISIBLE);
				
				// Marquee-style text scrolling needs the view to be selected.
				holder.timeTitle.setText(mTimeFormatter.format(new Date(item.mItem.timeInMillis)));
				holder.timeTitle.setSelected(true);
				
				if (item.mItem.channel == Channel.Front) {
					holder.thumbLayout.setBackgroundResource(R.drawable.img_view_front);
				} else if (item.mItem.channel == Channel.Rear) {
					holder.thumbLayout.setBackgroundResource(R.drawable.img_view_back);
				}
				
				// Subclasses may override the color choice.
				final int timeTextColor = getTextColorForItem(item.mItem);
				
				holder.timeTitle.setTextColor(timeTextColor);
				
				// The divider is hidden when the next row is a record with the same timestamp,
				// e.g. a front and rear pair; on the last row getItem returns null, so the divider
				// stays.
				ListItem nextItem = getItem(position + 1);
				holder.itemDivideLine.setVisibility(View.VISIBLE);
				if (nextItem != null && nextItem.mType == ItemType.RECORD_ITEM) {
					if (item.mItem.timeInMillis == nextItem.mItem.timeInMillis)
						holder.itemDivideLine.setVisibility(View.GONE);
				}

				// Edit mode shows the tagged checkbox and hides the menu; setChecked does not fire
				// the click listener, so binding never changes the counter.
				if (mbEditMode) {
					holder.checkbox.setTag(item);
					holder.checkbox.setVisibility(View.VISIBLE);
					holder.menuBtn.setVisibility(View.GONE);
					if (item.mItem.selected == true) {
						holder.checkbox.setChecked(true);
					}
					else
						holder.checkbox.setChecked(false);
				
				} else {
					holder.checkbox.setVisibility(View.GONE);
					holder.menuBtn.setVisibility(View.VISIBLE);
					holder.menuBtn.setTag(item);
				}
				
			}
		}
		return convertView;
	}
	 
	/**
	 * Caches a row's child views in its tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		public RelativeLayout headerLayout;
		public RelativeLayout itemLayout;
		public TextView headerTitle;
		public TextView timeTitle;
		public TextView length;
		public FrameLayout thumbLayout;
		public View itemDivideLine;
		public CheckBox checkbox;
		public Button menuBtn;
	}

	/**
	 * Ignores views without a ListItem tag and header rows; a record's file goes to the registered
	 * listener, or a warning is logged if none is set.
	 */
	private View.OnClickListener mItemMenuInternalListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Util.updateUIEvent();
			
			Object object = v.getTag();
			if (object == null || !(object instanceof ListItem)) {
				Logger.w(TAG, "Data is null or not instance of ListItem : " + object);
				return;
			}
			ListItem listItem = (ListItem)object;
			if (mItemListener != null) {
				if (listItem.mType == ItemType.RECORD_ITEM)
					mItemListener.onItemMenuClicked(listItem.mItem);
				else
					Logger.w(TAG, "Clicked item is not RECORD_ITEM");
			}
			else
				Logger.w(TAG, "Listener is not registered");
		}
	};
	
	/**
	 * Downloaded files get a separate opaque ARGB color; all others are opaque white.
	 */
	protected int getTextColorForItem(AmbaFile item) {
		if (item.downloaded)
			return 0xff73b8e5;
		return 0xffffffff;

	}
	
	/**
	 * A null list is reported as empty, like an empty one.
	 */
	private void checkEmptyList() {
		if (mList == null)
			onRefreshList(true);
		else if (mList.isEmpty()) 
			onRefreshList(true);
		else
			onRefreshList(false);
	}
}

/*
 * Shows a list of SecurityLedItem rows through a SecurityLedListAdapter, with Cancel and Confirm
 * buttons. Unless the check type is NONE, a click makes the clicked row the only checked one, and
 * a disabled row keeps the previous selection instead. Every click reports that row's mainText to
 * the ListDialogListener, and Confirm submits the mainText of all checked rows. show() sizes the
 * list to fit every row, and dismissal stops any running item animations.
 */
package com.jaltato.dashcam.common.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.adapter.PopupListAdapter.CheckType;
import com.jaltato.dashcam.adapter.SecurityLedListAdapter;
import com.jaltato.dashcam.adapter.SecurityLedListAdapter.SecurityLedItem;
import com.jaltato.dashcam.common.dialog.ListDialog.ListDialogListener;

import java.util.ArrayList;
import java.util.List;

public class SecurityLedListDialog extends DialogBase{
	private ListView mListView;
	private ListDialogListener mListener = null;
	private SecurityLedListAdapter mListAdapter = null;
	
	
	/**
	 * preOne is read before the row's flag is cleared, so it holds the row checked before this
	 * click. Example: A is checked and disabled B is clicked; A is cleared, B stays unchanged, and
	 * A is then rechecked.
	 */
	private OnItemClickListener mItemClicked = new OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			if(mListAdapter.getCheckType() != CheckType.NONE) {
				boolean isNoCheckOn = true;
				SecurityLedItem preOne = null;
				
				for(int i=0 ; i<mListAdapter.getCount() ; i++) {
					SecurityLedItem listItem = mListAdapter.getItem(i);
					
					if(listItem.isChecked) preOne = listItem;
					
					if(i == position) {
						if(listItem.enabled) {
							listItem.isChecked = true;
							isNoCheckOn = false;
						}
					} else {
						listItem.isChecked = false;
					}
				}
				
				// keep the previous selection if the clicked item cannot be checked
				if(isNoCheckOn && preOne != null) preOne.isChecked = true;
			}
			
			// The listener fires on every click, including clicks on disabled rows and clicks when
			// the check type is NONE.
			if(mListener != null) {
				mListener.onItemClicked(mListAdapter.getItem(position).mainText, SecurityLedListDialog.this);
			}
			// Redraws the rows so the changed isChecked flags show.
			mListAdapter.notifyDataSetChanged();
		}
	};

	public SecurityLedListDialog(Context context) {
		super(context, true);
		
		mListAdapter = new SecurityLedListAdapter(mContext);
		
		// mListView is assigned only in setContents, so that must already have run by this point.
		mListView.setAdapter(mListAdapter);
		
		mButton1.setText(R.string.btn_cancel);
		mButton2.setText(R.string.btn_confirm);
		
		// Routes dismissal to the onDismiss override below, which stops the item animations.
		setOnDismissListener(this);
	}
	
	public void setCheckType(CheckType type) {
		mListAdapter.setCheckType(type);
	}

	@Override
	protected void setContents(RelativeLayout relativeLayout) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.popup_content_list, relativeLayout, true);
        mListView = (ListView) view.findViewById(R.id.lv_popup_list);
	}
	
	public void setListener(ListDialogListener listener) {
		mListener = listener;
	}
	
	public void addListItem(SecurityLedItem item) {
		mListAdapter.add(item);
		// Refreshes the list after each single add.
		mListAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void show() {
		float scale = mContext.getResources().getDisplayMetrics().density;
		
		// Allows 51dp per row, converted to pixels. Example: 4 rows at density 2.0 give 51*4*2 =
		// 408, plus 2 from the next step, for 410 px.
		int totalHeight = (int) (51 * mListAdapter.getCount() * scale);
		
		// The list is made tall enough to show every row, so the scrollbar is turned off.
		mListView.setVerticalScrollBarEnabled(false);
		
		ViewGroup.LayoutParams params = mListView.getLayoutParams();
		params.height = (int) (totalHeight + scale * 1.0F);
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		mListView.setLayoutParams(params);
		// The click handler is attached on each show, not in the constructor.
		mListView.setOnItemClickListener(mItemClicked);
        
		super.show();
	}

	@Override
	protected boolean onButton2Clicked() {
		if(mListener != null) {
			// Collects the checked rows in adapter order; with none checked, onSubmit receives an
			// empty array.
			List<String> list = new ArrayList<String>();
			for(int i=0 ; i<mListAdapter.getCount() ; i++) {
				if(mListAdapter.getItem(i).isChecked) {
					list.add(mListAdapter.getItem(i).mainText);
				}
			}
			mListener.onSubmit(list.toArray(new String[0]));
		}
		return true;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Stops any item animation still running when the dialog closes.
		for (int i = 0; i < mListAdapter.getCount(); i++) {
			SecurityLedItem item = mListAdapter.getItem(i);
			if (item.animationDrawable != null && item.animationDrawable.isRunning()) {
				item.animationDrawable.stop();
			}
		}
	}

	@Override
	protected boolean onButton1Clicked() {
		// Cancel just returns true with no listener call.
		return true;
	}
	
}

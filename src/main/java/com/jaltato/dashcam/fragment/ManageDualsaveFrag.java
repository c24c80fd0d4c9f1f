/*
 * Shows the dual-save recordings screen with three actions: browse the list, copy everything to
 * the memory card, and delete everything. Each time the fragment resumes, it asks AmbaConnection
 * for the dual-save file count, and that count sets the list subtext and turns all three items on
 * or off together. Copy and delete share the Work flow: a confirmation dialog, then a progress
 * dialog while the subclass's work() runs its camera request with itself as the listener. After
 * that, onResult shows the outcome and then calls complete(). Only DeleteWork overrides
 * complete(), and it re-requests the count so the screen reflects the emptied storage.
 */
package com.jaltato.dashcam.fragment;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.amba.core.AmbaFile;
import com.jaltato.dashcam.amba.protocol.AmbaResultListener;
import com.jaltato.dashcam.common.dialog.DialogBase;
import com.jaltato.dashcam.common.dialog.MessageDialog;
import com.jaltato.dashcam.common.dialog.ProgressDialog;
import com.jaltato.dashcam.data.PrefListItem;
import com.jaltato.dashcam.util.Logger;

public class ManageDualsaveFrag extends PrefBaseFrag {
	//////////////////////////////////////////////////////////////////////
	// Private Members
	private final static String TAG = "DualSave";
	// ListItem Ids
	private final static int ITEM_ID_REC_LIST =	 1;
	private final static int ITEM_ID_COPY_TO_MEMORY = 2;
	private final static int ITEM_ID_DELALL = 3;
	
	private final static int MSG_SHOW_ERROR_DIALOG = 1;
	private final static int MSG_SHOW_DUALSAVE_COUNT = 2;
	private final static int MSG_SHOW_COMPLETE_DIALOG = 3;
	
	// PrefListItems
	private PrefListItem mPrefRecList;
	private PrefListItem mPrefCopyToMem;
	private PrefListItem mPrefDeleteAll;
	
	//////////////////////////////////////////////////////////////////////
	// Construction methods
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	//////////////////////////////////////////////////////////////////////
	// Override Methods
	@Override
	public void onResume() {
		super.onResume();
		
		// Title bar
		mTitlebar.setTitle(R.string.menu_dualsave_manage);
		mTitlebar.setButtons(TitleBarFrag.ButtonType.MENU_LIST, TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.HIDDEN);
		mTitlebar.setListener(mCommonTitleListener);
		requestDualsaveRecordCount();
	}
	
	/**
	 * Turns the camera's file count into list state. For example, 0 gives a subtext built from
	 * format_item_count with 0 and disables all three items, while 5 gives the same subtext with 5
	 * and enables them all. The method reads the three item fields directly, so setListItems must
	 * have created them first.
	 */
	private void applyDualSaveCount(int count) {
		String fmt = getResources().getString(R.string.format_item_count);
		mPrefRecList.mSubText = String.format(fmt, count);
		if(count == 0){
			Logger.d(TAG, "All disable");
			mPrefRecList.setEnabled(false);
			mPrefCopyToMem.setEnabled(false);
			mPrefDeleteAll.setEnabled(false);
		} else {
			Logger.d(TAG, "All enabled");
			mPrefRecList.setEnabled(true);
			mPrefCopyToMem.setEnabled(true);
			mPrefDeleteAll.setEnabled(true);
		}
			
		// Without this call the list keeps showing the old subtext and enabled state.
		mListAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void setListItems() {
		// The order of the adds sets the row order. The ids passed here are the ones
		// onItemSelected switches on.
		Resources res = getActivity().getResources();
		mPrefRecList = PrefListItem.newSubText(ITEM_ID_REC_LIST, res.getString(R.string.pref_name_dualsave_list));
		mPrefRecList.mbShowArrow = true;
		mListAdapter.add(mPrefRecList);
		mPrefCopyToMem = PrefListItem.newDefault(ITEM_ID_COPY_TO_MEMORY, res.getString(R.string.pref_name_dualsave_copy));
		mListAdapter.add(mPrefCopyToMem);
		mPrefDeleteAll = PrefListItem.newDefault(ITEM_ID_DELALL, res.getString(R.string.pref_name_dualsave_delete));
		mListAdapter.add(mPrefDeleteAll);
	}
	
	@Override
	protected void onItemSelected(int id) {
		// Any id other than the three item ids is ignored. Each copy or delete tap builds a fresh
		// Work, so its dialogs and resource ids are never shared between runs.
		switch(id) {
			case ITEM_ID_REC_LIST:
				pushDualSaveFrag();
				break;
			case ITEM_ID_COPY_TO_MEMORY:
				new CopyWork().start();
				break;
			case ITEM_ID_DELALL:
				new DeleteWork().start();
				break;
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	// Private methods
	private void pushDualSaveFrag() {
		// Reuses the generic record list, restricted to dual-save files by setType.
		RecordListFrag frag = new RecordListFrag();
		frag.setType(AmbaFile.Type.DualSave);
		mActivity.stackFragment(frag);
	}
	
	private void requestDualsaveRecordCount() {
		AmbaConnection conn = AmbaConnection.getInstance();
		// Progress is shown only when getFileCount returns true. The callback hides it again
		// before applying the count.
		if(conn.getFileCount(AmbaFile.Type.DualSave, new AmbaFile.FileCountBlock() {

			@Override
			public void onFileCount(int count) {
				hideFullProgress();
				applyDualSaveCount(count);
			}
			
		})) {
			showFullProgress();
		}
	}
	
	/**
	 * Holds the shared dialog flow, parameterised by string resource ids that the subclass
	 * constructors fill in before start() runs. It also acts as the AmbaResultListener passed to
	 * the camera request. mdlg holds the confirmation dialog first and the result dialog later.
	 */
	class Work implements AmbaResultListener {
		ProgressDialog pdlg;
		MessageDialog mdlg;
		int titleResId;
		int mainTextResId;
		int progressTextResId;
		int completeTextResId;
		int confirmBtnResId;
		void start() {
			mdlg = new MessageDialog(mActivity);
			mdlg.setTitle(titleResId);
			mdlg.setMainText(mainTextResId);
			mdlg.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_cancel);
			mdlg.setButtonText(DialogBase.ButtonIndex.BUTTON_2, confirmBtnResId);
			// Only BUTTON_2, the subclass's confirm label, starts the operation. Every click
			// returns true.
			mdlg.setListener(new DialogBase.DialogListener() {
				
				@Override
				public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex which) {
					switch(which) {
					case BUTTON_2:
						// pdlg has to be assigned before work() runs, because onResult dismisses
						// it. Both progress buttons are hidden, so the only way this dialog closes
						// is through onResult.
						pdlg = new ProgressDialog(mActivity);
						pdlg.setProgressType(ProgressDialog.ProgressType.CONTINUOUS);
						pdlg.getButton(DialogBase.ButtonIndex.BUTTON_1).setVisibility(View.GONE);
						pdlg.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);
						pdlg.setTitle(titleResId);
						pdlg.setMainText(progressTextResId);
						pdlg.setBottomText(R.string.please_wait_for_a_moment);
						pdlg.show();
						work();
						break;
					default:
						break;
					}
					return true;
				}
			});
			mdlg.show();
		}
		
		void work() {
			
		}
		
		void complete() {
			
		}
		
		@Override
		public void onResult(boolean isSucceeded) {
			// A failure shows the failure text in place of the completion text; complete() runs
			// either way.
			pdlg.dismiss();
			// The result dialog shows only BUTTON_2 (confirm). It replaces the confirmation dialog
			// in mdlg.
			mdlg = new MessageDialog(mActivity);
			mdlg.setTitle(titleResId);
			mdlg.setMainText(isSucceeded ? completeTextResId : R.string.msg_request_failed);
			mdlg.setButtonText(DialogBase.ButtonIndex.BUTTON_2, R.string.btn_confirm);
			mdlg.getButton(DialogBase.ButtonIndex.BUTTON_1).setVisibility(View.GONE);
			mdlg.show();
			complete();
		}
	}
	
	class CopyWork extends Work {
		/**
		 * Sets the texts for copying. CopyWork keeps the base complete(), so the count is not
		 * refreshed after a copy.
		 */
		CopyWork() {
			titleResId = R.string.pref_name_dualsave_copy;
			mainTextResId = R.string.msg_dualsave_copy_confirm;
			confirmBtnResId = R.string.btn_copy;
			progressTextResId = R.string.msg_dualsave_copying;
			completeTextResId = R.string.msg_dualsave_copy_complete;
		}

		@Override
		void work() {
			AmbaConnection.getInstance().copyDualSavesToMemoryCard(this);
		}
	}
	
	class DeleteWork extends Work {
		DeleteWork() {
			// Sets the texts for deletion. Its complete() below refreshes the count.
			titleResId = R.string.pref_name_dualsave_delete;
			mainTextResId = R.string.msg_dualsave_delete_confirm;
			confirmBtnResId = R.string.btn_delete;
			progressTextResId = R.string.msg_dualsave_deleting;
			completeTextResId = R.string.msg_dualsave_delete_complete;
		}

		@Override
		void work() {
			AmbaConnection.getInstance().deleteDualSaves(this);
		}

		@Override
		void complete() {
			// After a delete, the new count (for example 0) disables all three items through
			// applyDualSaveCount.
			requestDualsaveRecordCount();
		}
		
	}
}

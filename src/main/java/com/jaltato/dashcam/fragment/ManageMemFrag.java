/*
 * Memory card settings screen with three items: partition layout, format, and which recording
 * kinds may be overwritten. The partition choices come from a model-specific MemoryPartitionInfo,
 * fetched once from ModelFunction and then cached. A PartitionDialog delegate writes the chosen
 * value into the partition_type setting and saves it. Formatting asks for confirmation, shows a
 * progress dialog, and reports the result of AmbaConnection.formatMemoryCard. Overwrite uses a
 * multi-select ListDialog built from the current overwrite flags, and on submit the flags are
 * rebuilt from the checked labels before saving. Any dialog still held is dismissed in onDestroy.
 */
package com.jaltato.dashcam.fragment;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.adapter.PopupListAdapter;
import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.amba.core.AmbaSetting;
import com.jaltato.dashcam.amba.protocol.AmbaResultListener;
import com.jaltato.dashcam.common.dialog.DialogBase;
import com.jaltato.dashcam.common.dialog.ListDialog;
import com.jaltato.dashcam.common.dialog.MessageDialog;
import com.jaltato.dashcam.common.dialog.PartitionDialog;
import com.jaltato.dashcam.common.dialog.ProgressDialog;
import com.jaltato.dashcam.data.PrefListItem;
import com.jaltato.dashcam.model.function.ModelFunction;
import com.jaltato.dashcam.util.Logger;

public class ManageMemFrag extends PrefBaseFrag {
	//////////////////////////////////////////////////////////////////////
	// Private constants
	private final static String	TAG = "ManagerMemFrag";
	// ListItem ids
	private final static int ITEM_ID_PARTITION = 1;
	private final static int ITEM_ID_FORMAT = 2;
	private final static int ITEM_ID_OVERWRITE = 3;
	
	//////////////////////////////////////////////////////////////////////
	// Private variables
	private PrefListItem mPrefPartition;
	private PrefListItem mPrefFormat;
	private PrefListItem mPrefOverwrite;
	/**
	 * These fields keep the most recently opened dialogs so onDestroy can dismiss them. Each tap
	 * replaces the previous reference.
	 */
	private PartitionDialog partitionDlg;
	private MessageDialog msgDlg;
	private ListDialog listDlg;
	/**
	 * The overwrite labels are kept as fields because onSubmit matches the checked labels against
	 * these exact strings.
	 */
	private String mOverwriteEventStr;
	private String mOverwriteManualStr;
	private String mOverwritePEventStr;
	private String mOverwritePMotionStr;
	/**
	 * Runs when the user confirms a partition choice. It updates the row text first and then
	 * stores item.value as the partition type.
	 */
	private PartitionDialog.PartitionDialogDelegate mPartitionDialogDelegate = new PartitionDialog.PartitionDialogDelegate() {
		
		@Override
		public void onSubmit(PartitionDialog.PartitionItem item) {
			mPrefPartition.mSubText = item.title;
			mListAdapter.notifyDataSetChanged();
			
			int value = item.value;
			Logger.d(TAG, "Partition selected : " + value);
			
			//--------- UPDATE SETTING
			getSetting().set_partition_type(value);
			
			// Saves only once the new partition value has been written into the setting.
			saveSettingIfChanged(null);
		}
	};
	
	//////////////////////////////////////////////////////////////////////
	// Construction methods
	@Override
	public void onDestroy() {
		// Dismisses any dialog that is still open before the fragment goes away, and clears the
		// references.
		if(partitionDlg != null) {
			partitionDlg.dismiss();
			partitionDlg = null;
		}
		
		if(msgDlg != null) {
			msgDlg.dismiss();
			msgDlg = null;
		}
		
		if(listDlg != null) {
			listDlg.dismiss();
			listDlg = null;
		}
		
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The title bar is set up only if mTitlebar is already present at this point.
		if(mTitlebar != null) {
			mTitlebar.setTitle(R.string.menu_mem_mamage);
			mTitlebar.setButtons(TitleBarFrag.ButtonType.MENU_LIST, TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.HIDDEN);
			mTitlebar.setListener(mCommonTitleListener);
		}
		Resources res = getResources();
		// Loaded here, before any dialog is built, so the list items and the label matching in
		// onSubmit both use the same strings.
		mOverwriteEventStr = res.getString(R.string.pref_overwrite_always_event);
		mOverwritePMotionStr = res.getString(R.string.pref_overwrite_parking_motion);
		mOverwritePEventStr = res.getString(R.string.pref_overwrite_parking_event);
		mOverwriteManualStr = res.getString(R.string.pref_overwrite_manual_rec);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	//////////////////////////////////////////////////////////////////////
	// Override methods
	
	// SETTING - PARTITION
	// - getSetting().get_partition_type()
	// Format
	// Overwrite
	@Override
	protected void setListItems() {
		Resources res = getActivity().getResources();
		mPrefPartition = PrefListItem.newHasSubArrowLower(ITEM_ID_PARTITION, res.getString(R.string.pref_name_memory_partition_setting));
		// Shows the currently stored partition choice as the subtext. This can be null when no
		// item's value matches the setting.
		mPrefPartition.mSubText = getSelectedPartitionTitle();
		Logger.v(TAG, "Partition Subtext=" + mPrefPartition.mSubText);
		mListAdapter.add(mPrefPartition);
		mPrefFormat = PrefListItem.newDefault(ITEM_ID_FORMAT, res.getString(R.string.pref_name_memory_format));
		mListAdapter.add(mPrefFormat);
		mPrefOverwrite = PrefListItem.newDefault(ITEM_ID_OVERWRITE, res.getString(R.string.pref_name_memory_overwrite));
		mListAdapter.add(mPrefOverwrite);
	}
	
	/**
	 * Returns the title of the first item whose value equals the stored partition type. For
	 * example, a stored 2 with the MemoryPartitionInfoNormal items gives the label_b_type text. It
	 * returns null if nothing matches.
	 */
	private String getSelectedPartitionTitle() {
		PartitionDialog.PartitionItem[] items = getMemoryPartitionInfo().getItems(getResources());
		int value = getSetting().get_partition_type();
		Logger.v(TAG, "selected value=" + value);
		for(PartitionDialog.PartitionItem item : items) {
			Logger.v(TAG, "-item value="+item.value + " -item title=" +item.title);
			if(item.value == value) return item.title;
		}
		Logger.v(TAG, "selected title not found");
		return null;
	}
	
	/**
	 * Starts out null. getMemoryPartitionInfo fills it on first use, and later calls reuse the
	 * same object.
	 */
	private MemoryPartitionInfo modelPartitionInfo;
	
	private MemoryPartitionInfo getMemoryPartitionInfo() {
		if(modelPartitionInfo == null) {
			modelPartitionInfo = ModelFunction.get().getPartitionInfo();
		}
		return modelPartitionInfo;
	}
	
	private void requestConfigUpload() {
		
	}
	
	private void requestFormat() {
		Logger.d(TAG, "Format request.");
		// Both buttons are hidden, so the progress dialog stays up until the format result
		// arrives.
		final ProgressDialog pdlg = new ProgressDialog(mActivity);
		pdlg.setTitle(R.string.pref_name_memory_format);
		pdlg.setMainText(R.string.msg_formatting_warning);
		pdlg.setBottomText(R.string.please_wait_for_a_moment);
		pdlg.setProgressType(ProgressDialog.ProgressType.CONTINUOUS);
		pdlg.getButton(DialogBase.ButtonIndex.BUTTON_1).setVisibility(View.GONE);
		pdlg.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);
		pdlg.show();
		AmbaConnection.getInstance().formatMemoryCard(new AmbaResultListener() {
			@Override
			public void onResult(boolean isSucceeded) {
				// The completion message is shown only when isSucceeded is true.
				if(pdlg != null) pdlg.dismiss();
				// The confirm dialog passes a null listener and shows either the completed text or
				// the request-failed text.
				MessageDialog.makeConfirmDialog(mActivity, R.string.pref_name_memory_format,
						isSucceeded ? R.string.msg_format_completed : R.string.msg_request_failed, null).show();
				
			}
		});
	}
	
	@Override
	protected void onItemSelected(int id) {
		switch(id) {
		case ITEM_ID_PARTITION:
			int selected = getSetting().get_partition_type();
			// A new dialog is built on every tap. It gets the model's items and preselects the
			// stored value, and setContents runs only after items and value are set.
			partitionDlg = new PartitionDialog(mActivity);
			partitionDlg.mDelegate = mPartitionDialogDelegate;
			PartitionDialog.PartitionItem[] items = getMemoryPartitionInfo().getItems(getResources());
			partitionDlg.items = items;
			partitionDlg.setValue(selected);
			partitionDlg.setContents();
			partitionDlg.show();
			break;
		case ITEM_ID_FORMAT:
			msgDlg = new MessageDialog(mActivity);
			msgDlg.setTitle(R.string.pref_name_memory_format);
			msgDlg.setMainText(R.string.msg_format_confirm);
			msgDlg.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_cancel);
			msgDlg.setButtonText(DialogBase.ButtonIndex.BUTTON_2, R.string.btn_format);
			msgDlg.setListener(new DialogBase.DialogListener() {
				@Override
				public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex which) {
					// Only BUTTON_2 (format) starts the format. Every click returns true.
					switch(which) {
					case BUTTON_2:
						requestFormat();
						break;
					default:
						break;
					}
					return true;
				}
			});
			msgDlg.show();
			break;
		case ITEM_ID_OVERWRITE:
			final AmbaSetting setting = getSetting();
	    	Resources res = getResources();
			listDlg = new ListDialog(mActivity);
	    	listDlg.setMultiSelect(true);
	    	listDlg.setTitle(R.string.pref_name_memory_overwrite);
			// The always-record row is added checked and disabled, so it always appears selected.
			// onSubmit compares labels only against the four stored strings.
			PopupListAdapter.PopupListItem item = new PopupListAdapter.PopupListItem(res.getString(R.string.pref_overwrite_always_rec));
			item.enabled = false;
			item.isChecked = true;
			listDlg.addListItem(item);
			item = new PopupListAdapter.PopupListItem(mOverwriteEventStr);
			// Each checkbox starts from its flag, where 1 means checked.
			item.isChecked = (setting.get_record_cevent_overwrite() == 1);
			listDlg.addListItem(item);
			ModelFunction f = ModelFunction.get();
			// The two parking rows appear only on models that support parking.
			if(f.supportsParking()) {
				// Some models swap the parking-motion label for the parking-video text. Because
				// this rewrites mOverwritePMotionStr, onSubmit matches the new text, and later
				// dialogs keep using it.
				if(f.showsParkingVideoRatherThanParkingMotion()) {
					mOverwritePMotionStr = res.getString(R.string.pref_overwrite_parking_video);
				}
				item = new PopupListAdapter.PopupListItem(mOverwritePMotionStr);
				item.isChecked = (setting.get_record_motion_overwrite() == 1);
				listDlg.addListItem(item);
				item = new PopupListAdapter.PopupListItem(mOverwritePEventStr);
				item.isChecked = (setting.get_record_prevent_overwrite() == 1);
				listDlg.addListItem(item);
			}
	    	item = new PopupListAdapter.PopupListItem(mOverwriteManualStr);
	    	item.isChecked = (setting.get_record_manual_overwrite() == 1);
	    	listDlg.addListItem(item);
	    	listDlg.setListener(new ListDialog.ListDialogListener() {
				@Override
				public void onItemClicked(String label, Dialog dialog) {
					
				}
				
				@Override
				public void onSubmit(String... labels) {
					// Reset selection
					int cevent = setting.get_record_cevent_overwrite();
					int prevent = setting.get_record_prevent_overwrite();
					int motion = setting.get_record_motion_overwrite();
					int manual = setting.get_record_manual_overwrite();
					
					// Every flag is cleared first, so any row left unchecked, including parking
					// rows that were never shown, ends up as 0. For example, if the checked labels
					// are the event and manual texts, cevent and manual become 1 while prevent and
					// motion stay 0.
					setting.set_record_cevent_overwrite(0);
					setting.set_record_prevent_overwrite(0);
					setting.set_record_motion_overwrite(0);
					setting.set_record_manual_overwrite(0);
					
					for(String label : labels) {
						if(mOverwriteEventStr.equals(label)) {
							cevent = 1;
							setting.set_record_cevent_overwrite(cevent);
						} else if (mOverwritePEventStr.equals(label)) {
							prevent = 1;
							setting.set_record_prevent_overwrite(prevent);
						} else if (mOverwritePMotionStr.equals(label)) {
							motion = 1;
							setting.set_record_motion_overwrite(motion);
						} else if(mOverwriteManualStr.equals(label)) {
							manual = 1;
							setting.set_record_manual_overwrite(manual);
						}
						Logger.d(TAG, "Selected : " + label);
					}
					
					// Saves once all four flags reflect the submitted selection.
					saveSettingIfChanged(null);
				}
	    	});
	    	listDlg.show();
			break;
		}
	}

}

/*
 * Top-level camera settings menu with rows for camera, recording, safe-driving and system
 * settings. The first three rows appear only when the model function reports them, and each row
 * opens its own sub-fragment. The title bar's right button starts a reset: a confirmation dialog
 * leads to startReset, which asks the connection to reset the camera's settings and then reports
 * the outcome. The held setting is cleared on every resume and after a reset. The title bar is
 * configured in onStart, so its listener is installed again each time the fragment starts.
 */
package com.jaltato.dashcam.fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.amba.protocol.AmbaResultListener;
import com.jaltato.dashcam.common.dialog.DialogBase;
import com.jaltato.dashcam.common.dialog.MessageDialog;
import com.jaltato.dashcam.data.PrefListItem;
import com.jaltato.dashcam.fragment.tiger.RecSettingFrag;
import com.jaltato.dashcam.fragment.tiger.SafeDriveSettingFrag;
import com.jaltato.dashcam.model.function.ModelFunction;
import com.jaltato.dashcam.util.Logger;

public class BlackboxSettingFrag extends PrefBaseFrag
{
	private static final String TAG = "BlackboxSettingFrag";
	
	private static final int MSG_SHOW_RESET_COMPLETE = 1;
	/**
	 * These row ids are passed to PrefListItem and matched in onItemSelected, so each must stay
	 * distinct.
	 */
	private static final int ITEM_ID_CAMERA_SETTING = 1;
	private static final int ITEM_ID_RECORD_SETTING = 2;
	private static final int ITEM_ID_SAFEDRIVE_SETTING = 3;
	private static final int ITEM_ID_SYSTEM_SETTING = 4;

	private PrefListItem mPrefCamera;
	private PrefListItem mPrefRecord;
	private PrefListItem mPrefSafedrive;
	private PrefListItem mPrefSystem;

	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what) {
			case MSG_SHOW_RESET_COMPLETE:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		mTitlebar.setTitle(R.string.menu_blackbox_setting);
		mTitlebar.setButtons(TitleBarFrag.ButtonType.MENU_LIST, TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.REFRESH);
		// Only REFRESH, the reset button, is handled here. Every other button is forwarded to the
		// shared title listener, so menu navigation behaves as on other pages.
		mTitlebar.setListener(new TitleBarFrag.TitlebarListener() {			
			@Override
			public void onButton(TitleBarFrag.ButtonIndex index, TitleBarFrag.ButtonType type) {
				Logger.d(TAG, "Button clicked : " + type);
				switch(type){
				case REFRESH:
					MessageDialog dialog = new MessageDialog(mActivity);
					dialog.setTitle(R.string.common_config_reset);
					dialog.setMainText(R.string.msg_config_reset_confirm);
					dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_cancel);
					dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_2, R.string.btn_reset);
					dialog.setListener(new DialogBase.DialogListener() {
						@Override
						public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex which) {
							// BUTTON_1 is cancel and takes no action. Only BUTTON_2 leads to the
							// reset request.
							if(which==DialogBase.ButtonIndex.BUTTON_1) {
								
							}else if(which==DialogBase.ButtonIndex.BUTTON_2) {
								startReset();
							}
							return true;
						}
					});
					dialog.show();
					break;
				default:
					mCommonTitleListener.onButton(index, type);
					break;
				}
			}
		});
	}

	private void startReset(){
		showFullProgress();
		// The full-screen progress stays up until the connection calls back with the reset result.
		AmbaConnection.getInstance().resetSetting(new AmbaResultListener() {
			
				@Override
				public void onResult(boolean success) {

					// A failed reset shows the failure text instead of the completion text. The
					// held settings are dropped because they predate the reset.
					hideFullProgress();
					mSetting = null;
	    			MessageDialog.makeConfirmDialog(mActivity, 
	    					R.string.common_reset,
	    					success ? R.string.msg_reset_completed : R.string.msg_request_failed,
	    					null).show();
				}
		});
	}

	@Override
	protected void setListItems() 
	{
		Resources resources = getActivity().getResources();

        ModelFunction function = ModelFunction.get();
		// Camera, record and safe-driving rows depend on model capabilities and are added in this
		// order when present.
		if(function.showsSettingMenuCamera()) {
            mPrefCamera = PrefListItem.newHasSubArrow(ITEM_ID_CAMERA_SETTING, resources.getString(R.string.pref_name_camera_setting));
            mListAdapter.add(mPrefCamera);
        }

		if(function.showsSettingMenuRecord()) {
			mPrefRecord = PrefListItem.newHasSubArrow(ITEM_ID_RECORD_SETTING, resources.getString(R.string.pref_name_record_setting));
			mListAdapter.add(mPrefRecord);
		}

		if(function.showsSettingMenuSafeDriving()) {
            mPrefSafedrive = PrefListItem.newHasSubArrow(ITEM_ID_SAFEDRIVE_SETTING, resources.getString(R.string.pref_name_safedrive_setting));
			mListAdapter.add(mPrefSafedrive);
		}

		// The system row is added for every model.
		mPrefSystem = PrefListItem.newHasSubArrow(ITEM_ID_SYSTEM_SETTING, resources.getString(R.string.pref_name_system_setting));
		mListAdapter.add(mPrefSystem);
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();		
		// The held setting is dropped each time the page resumes, so values read before leaving
		// the page are not carried over.
		mSetting = null;

        // The reset button is enabled again on every resume.
        mTitlebar.getButton(TitleBarFrag.ButtonIndex.RIGHT_RIGHT).setEnabled(true);
	}	

	@Override
	protected void onItemSelected(int id)
	{
		// Camera and system pages come from the model-specific factory, while record and
		// safe-drive pages are fixed classes.
		Fragment nextFrag = null;
		
		switch(id) {
		case ITEM_ID_CAMERA_SETTING:
			nextFrag = ModelFunction.get().createCameraSettingFrag();
			break;
		case ITEM_ID_RECORD_SETTING:
			nextFrag = new RecSettingFrag();
			break;
		case ITEM_ID_SAFEDRIVE_SETTING:
            nextFrag = new SafeDriveSettingFrag();
			break;
		case ITEM_ID_SYSTEM_SETTING:
			nextFrag = ModelFunction.get().createSystemSettingFrag();
			break;
		default:
			break;
		}
		
		// An unknown id leaves nextFrag null, so nothing is pushed onto the stack.
		if(nextFrag!=null) {
			mActivity.stackFragment(nextFrag);
			return;
		}
		
	}
}

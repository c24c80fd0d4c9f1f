/*
 * Record list variant for files already downloaded to the phone. It loads local files through
 * DownloadsListAdapter instead of querying the camera, and its item menu offers only info and
 * delete. doDeleteFiles copies the selection into a DeleteContext. deleteNextFile then deletes one
 * file per step, posting progress callbacks and the next step onto the list view's queue.
 * doCancelDeletingFiles clears the context, which makes any already-posted step return early. The
 * remote-path, prefix and left-button hooks log an error when called and return fixed values.
 */
package com.jaltato.dashcam.fragment;

import android.view.View;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.adapter.DownloadsListAdapter;
import com.jaltato.dashcam.adapter.PopupListAdapter;
import com.jaltato.dashcam.adapter.RecListWifiAdapter;
import com.jaltato.dashcam.amba.core.AmbaFile;
import com.jaltato.dashcam.amba.protocol.AmbaFileListener;
import com.jaltato.dashcam.common.dialog.DialogBase;
import com.jaltato.dashcam.common.dialog.MessageDialog;
import com.jaltato.dashcam.util.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Represents stored Downloads files list.
 */
public class DownloadsFrag extends RecordListFrag
{
	private static final String TAG = "DownloadsFrag";
	
	/**
	 * Holds the state of one deletion run: the caller's listener, a private copy of the files, and
	 * the index of the file the next step deletes.
	 */
	private class DeleteContext {
		AmbaFileListener listener;
		ArrayList<AmbaFile> files;
		int index;
	}
	
	/**
	 * This is null whenever no deletion run is active. Finishing or cancelling a run sets it back
	 * to null.
	 */
	private DeleteContext deleteContext;
	
	@Override
	protected AmbaFile.Type getStorageType()
	{
		return AmbaFile.Type.Download;
	}
	
	@Override
	protected TitleBarFrag.ButtonType getTitleLeftButtonType()
	{
		Logger.e(TAG, "Should not be called");
		return TitleBarFrag.ButtonType.MENU_LIST;
	}
	
	@Override
	protected String getRemoteRootPath()
	{
		Logger.e(TAG, "Should not be called");
		return "/tmp/fuse_d";
	}
	
	@Override
	protected String getFilePrefix()
	{
		Logger.e(TAG, "Should not be called");
		return "REC";
	}
	
	@Override
	public void onConnection()
	{
		// A camera connection does not reload this list, because its entries come from local
		// storage through the adapter.
		Logger.v(TAG, "Doing nothing on onConnection()");
	}

	@Override
	protected void requestList()
	{
		Logger.v(TAG, "DownloadsFrag.requestList()");
		showFullProgress();

		((DownloadsListAdapter) mListAdapter).loadList(new Runnable() {
			@Override
			public void run() {
				hideFullProgress();
			}
		});
		// Each reload clears the select-all check box and refreshes the upper buttons.
		mAllSelectCheckBox.setChecked(false);
		updateUpperButtons();
	}

	@Override
	protected RecListWifiAdapter getRecListAdapter()
	{
		return new DownloadsListAdapter(getActivity());
	}

	@Override
	protected void changeTitleButtons()
	{
		mTitlebar.setButtons(TitleBarFrag.ButtonType.CANCEL, TitleBarFrag.ButtonType.HIDDEN, TitleBarFrag.ButtonType.TRASH);
	}

	@Override
	protected void fillListItems()
	{
		PopupListAdapter.PopupListItem infoItem = new PopupListAdapter.PopupListItem(mListLabelInfo);
		mItemMenuDialog.addListItem(infoItem);

		PopupListAdapter.PopupListItem deleteItem = new PopupListAdapter.PopupListItem(mListLabelDelete);
		mItemMenuDialog.addListItem(deleteItem);
	}

	@Override
	protected void doDeleteFiles(AmbaFileListener listener, ArrayList<AmbaFile> files)
	{
		DeleteContext context = new DeleteContext();
		context.listener = listener;
		// The selection is copied, so later changes to the caller's list do not affect the run in
		// progress.
		context.files = new ArrayList<AmbaFile>(files);
		context.index = 0;
		
		deleteContext = context;
		deleteNextFile();
	}
    
    private void deleteNextFile()
    {
    	// After a cancel, a step that was already posted finds the context null and stops here.
    	if (deleteContext == null) {
    		Logger.v(TAG, "deleteContext is null on deleteNextFile()");
    		return;
    	}
    	
    	if (deleteContext.files == null) {
    		Logger.v(TAG, "deleteContext.files is null on deleteNextFile()");
    		return;
    	}
    	
    	final int count = deleteContext.files.size();
    	final int index = deleteContext.index;
    
    	// An empty selection gives count 0 and index 0, so nothing is deleted and no completion
    	// callback is sent.
    	if (count <= index) {
    		Logger.v(TAG, "deleteContext.files.size() = " + count + " while deleteContext.index = " + index);
    		return;
    	}
    	
    	final AmbaFile file = deleteContext.files.get(index);
    	Logger.v(TAG, "Deleting file: " + file);
    	
    	final String localFileName = file.getLocalFilename();
    	final File localFile = new File(localFileName);
    	// Progress below is reported whatever delete returns.
    	localFile.delete();
    	
    	final int nextIndex = index + 1;
    	final AmbaFileListener listener = deleteContext.listener;
    	
    	// Progress is reported as (file, index, count). For 3 files the calls are 0/3, 1/3 and
    	// 2/3, followed by a final 3/3.
    	if (listener != null) {
    		postRunnable(new Runnable() {
				@Override
				public void run() {
					listener.onFileProgress(file, index, count);
				}
    		});
    	}
    	
    	// The next file is handled in a later posted step rather than in a loop, so other
    	// UI-thread work can run between deletions.
    	if (nextIndex < count) {
    		deleteContext.index = nextIndex;
    		postRunnable(new Runnable() {
				@Override
				public void run() {
					deleteNextFile();
				}
    		});
    	}
    	else {
    		
    		// Completion is signalled by passing count as the index, with the last file as the
    		// argument.
    		if (listener != null) {
    			postRunnable(new Runnable() {
					@Override
					public void run() {
						listener.onFileProgress(file, count, count);
					}
        		});
    		}
    		
    		// The context is cleared only after the last file, so a new run can start afterwards.
    		deleteContext = null;
    	}
    }
    
    private void postRunnable(Runnable r)
    {
    	// Every step and callback runs through the list view's queue, which keeps them on the UI
    	// thread and in posting order.
    	mListView.post(r);
    }

	@Override
	protected void doCancelDeletingFiles()
	{
		Logger.w(TAG, "Canceling Deleting Files");
		deleteContext = null;
	}
    
	@Override
    protected void requestVideoInfo()
    {
    	AmbaFile file = mSelectedItem;
    	final String localFileName = file.getLocalFilename();
    	final File localFile = new File(localFileName);
    	
    	final long sizeInBytes = localFile.length();
    	final String format = getResources().getString(R.string.format_display_time);
    	// Formatting in GMT with zero offset shows timeInMillis without shifting it into the
    	// device's time zone.
    	final SimpleDateFormat sdf = new SimpleDateFormat(format);
    	sdf.setTimeZone(TimeZone.getTimeZone("GMT+0000"));
    	
    	final String timeString = sdf.format(new Date(file.timeInMillis));
    	
		String sizeString;
		// Integer division means a file needs at least 2048 bytes to leave the byte form. For
		// example, 1500 shows "1500 Bytes", 512000 shows "500 KB" and 5242880 shows "5 MB", with
		// %.0f rounding to whole units.
		if (sizeInBytes / 1024 > 1) {
			float sizeInKb = sizeInBytes / 1024.0f;
			float sizeInMb = sizeInKb / 1024.0f;
			if(sizeInMb > 1) {
				sizeString = String.format("%.0f MB", sizeInMb);
			}
			else {
				sizeString = String.format("%.0f KB", sizeInKb);
			}
		} else {
			sizeString = String.format("%d Bytes", sizeInBytes);
		}
		
		final int resId = file.type.getStringResourceId();
		final String typeString = mActivity.getResources().getString(resId);
		
		// The dialog text has four lines: time, file name, type and size.
		StringBuffer msg = new StringBuffer();
		msg.append(timeString).append("\n");
		msg.append(localFile.getName()).append("\n");
		msg.append(typeString).append("\n");
		msg.append(sizeString);
		
        MessageDialog dialog = new MessageDialog(mActivity);
        dialog.setTitle(R.string.common_video_info);
        dialog.setMainText(msg.toString());
        // The first button is hidden, so only the confirm button is shown.
        dialog.getButton(DialogBase.ButtonIndex.BUTTON_1).setVisibility(View.GONE);
        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_2, R.string.btn_confirm);
		dialog.show();
    }
	
	@Override
	protected int getTitleResId()
	{
		return R.string.menu_downloads;
	}
}

/*
 * Fills the shared recording-list adapter from a file list received over Wi-Fi and passes
 * empty-list notices on to a registered listener. setFiles replaces the buffered files, resets the
 * selection counter and rebuilds the rows in one call.
 */
package com.jaltato.dashcam.adapter;

import android.content.Context;
import android.os.Environment;

import com.jaltato.dashcam.amba.core.AmbaFile;

import java.util.ArrayList;

public class RecListWifiAdapter extends RecListBaseAdapter {

	private String mListfile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/filelist.txt";
	
	private EmptyListListener mEmptyListListener = null;
	private String mFilePrefix = "";
	
	public RecListWifiAdapter(Context context) {
		super(context);
		// Replaces the initial external-storage path with one under the app's private files
		// directory.
		mListfile = mContext.getFilesDir().getAbsolutePath() + "/filelist.txt";
	}

	public static interface EmptyListListener {
		public abstract void onRefreshList(boolean isEmpty);
	}
	
	public void setFilePrefix(String prefix) {
		mFilePrefix = prefix;
	}
	
	public void setOnRefreshList(EmptyListListener listener) {
		mEmptyListListener = listener;
	}
	
	public void setFiles(ArrayList<AmbaFile> items) {
		// clearList empties the display rows first, so the setAllCheckList(false) below only sets
		// the counter to 0 and leaves the files' own flags as given.
		clearList();
		addItem(items);
		
		// If file list updated, all checks need to be cleared.
		this.setAllCheckList(false);
		notifyDataSetChanged(true);
	}

	public void onRefreshList(boolean isEmpty) {
		// Calls with no listener registered are dropped.
		if (mEmptyListListener != null)
			mEmptyListListener.onRefreshList(isEmpty);
	}
}

/*
 * A non-cancelable MessageDialog that adds a progress area with either an indeterminate spinner or
 * a percentage bar, plus a two-part line of progress text. The back key and outside taps cannot
 * close it, and the close button is hidden. Callers choose the bar with setProgressType and drive
 * the percentage bar through getPercentProgress.
 */
package com.jaltato.dashcam.common.dialog;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltato.dashcam.R;

public class ProgressDialog extends MessageDialog {
	private RelativeLayout mProgressLayout = null;
	private ProgressBar mInfProgress = null;
	private ProgressBar mPerProgress = null;

	private LinearLayout mProgTextArea = null;
	private TextView mProgTextBlue = null;
	private TextView mProgTextWhite = null;

	public static enum ProgressType {
		CONTINUOUS, PROGRESS
	}

	public ProgressDialog(Context context) {
		super(context);

		// These views are looked up on the dialog itself, so they come from the layout
		// MessageDialog set up in super().
		mProgressLayout = (RelativeLayout) findViewById(R.id.vg_progress);
		mInfProgress = (ProgressBar) findViewById(R.id.progress_infinity);
		mPerProgress = (ProgressBar) findViewById(R.id.progress_percent);

		mProgTextArea = (LinearLayout) findViewById(R.id.prog_text_area);
		mProgTextBlue = (TextView) findViewById(R.id.prog_text_blue);
		mProgTextWhite = (TextView) findViewById(R.id.prog_text_white);

		this.setCancelable(false);
		mCloseButton.setVisibility(View.GONE);
	}

	public void setProgressType(ProgressType type) {
		// Showing the area and picking a bar happen together; a null type makes the area visible
		// but leaves both bars unchanged.
		mProgressLayout.setVisibility(View.VISIBLE);
		if (type == ProgressType.CONTINUOUS) {
			mInfProgress.setVisibility(View.VISIBLE);
			mPerProgress.setVisibility(View.GONE);

		} else if (type == ProgressType.PROGRESS) {
			mInfProgress.setVisibility(View.GONE);
			mPerProgress.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns only the indeterminate spinner; use getPercentProgress for a bar that shows a value.
	 */
	@Deprecated
	public ProgressBar getProgress() {
		return mInfProgress;
	}
    
    public void setProgressTextVisible(boolean visible) {
    	// The text area is shown or hidden independently of whichever bar is visible.
    	mProgTextArea.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    
    public void setProgressText(String textBlue, String textWhite) {
    	mProgTextBlue.setText(textBlue);
    	mProgTextWhite.setText(textWhite);
    }

	public ProgressBar getPercentProgress() {
		return mPerProgress;
	}

	@Override
	public void show() {
		super.show();
	}
}

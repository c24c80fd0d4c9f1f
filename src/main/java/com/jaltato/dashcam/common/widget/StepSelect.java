/*
 * Combines a seek bar with plus and minus buttons and up to eight tick markers so the user can
 * pick one of a fixed number of steps. The chosen step is shown as a label in the sub text and
 * reported to an optional listener. Every change, whether from a button, a drag or setProgress,
 * reaches the seek bar's change callback, except when the value stays the same. Call setStepCount
 * before setStepString, because the center-label check reads the step count.
 */
package com.jaltato.dashcam.common.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.common.Util;

public class StepSelect extends LinearLayout {

	public interface OnProgressChanged {
		public void onProgressChanged(int progress);
	}
	private ImageView[] mMarking;
	
	private TextView mMainText;
	private TextView mSubText;
	private TextView mMinText;
	private TextView mCenterText;
	private TextView mMaxText;
	private SeekBar mBar;
	private Button mBtnPlus;
	private Button mBtnMinus;
	private String mMainTextString;
	private String[] mStepString;
	
	/**
	 * Number of selectable positions. The seek bar range is 0 to mSteps - 1, and one marker is
	 * shown for each step.
	 */
	private int mSteps = 3;

	private OnProgressChanged mListener = null;
	/**
	 * Both buttons share this listener. It moves one step from the bar's current value and clamps
	 * the result to 0..mSteps-1: with three steps, plus at 2 stays 2 and minus at 0 stays 0. It
	 * then goes through setProgress, so labels and the listener update the same way as for a drag.
	 */
	private View.OnClickListener mBtnClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Util.updateUIEvent();
			int progress = mBar.getProgress();
			
			if (v.getId() == R.id.btn_plus) {
				progress += 1;
			} else if (v.getId() == R.id.btn_minus) {
				progress -= 1;
			}
						
			if (progress < 0) {
				progress = 0;
			} else if (progress > mSteps - 1) {
				progress = mSteps - 1;
			}
			
			setProgress(progress);
		}
	};
	
	public StepSelect(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The layout provides exactly eight marker views, so arrangeMarking expects mSteps to be
		// at most eight.
		mMarking = new ImageView[8];
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.view_step_selector, this, true);

		mMainText = (TextView) findViewById(R.id.mainText);
		mSubText = (TextView) findViewById(R.id.subText);
		mMinText = (TextView) findViewById(R.id.step_min_text);
		mCenterText = (TextView) findViewById(R.id.step_center_text);
		mMaxText = (TextView) findViewById(R.id.step_max_text);
		mBar = (SeekBar)findViewById(R.id.seek_step);
		mMarking[0] = (ImageView) findViewById(R.id.step_marking_1);
		mMarking[1] = (ImageView) findViewById(R.id.step_marking_2);
		mMarking[2] = (ImageView) findViewById(R.id.step_marking_3);
		mMarking[3] = (ImageView) findViewById(R.id.step_marking_4);
		mMarking[4] = (ImageView) findViewById(R.id.step_marking_5);
		mMarking[5] = (ImageView) findViewById(R.id.step_marking_6);
		mMarking[6] = (ImageView) findViewById(R.id.step_marking_7);
		mMarking[7] = (ImageView) findViewById(R.id.step_marking_8);
		mBtnPlus = (Button)findViewById(R.id.btn_plus);
		mBtnMinus = (Button)findViewById(R.id.btn_minus);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MainSubTextView);
		mMainTextString = ta.getString(R.styleable.MainSubTextView_mainText);
		if (mMainTextString != null) {
			mMainText.setText(mMainTextString);

		} else {
			mMainTextString = "";
		}
		ta.recycle();

		mBtnPlus.setOnClickListener(mBtnClicked);
		mBtnMinus.setOnClickListener(mBtnClicked);
		
		mBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Labels are optional. If the label array is shorter than the range, the sub text
				// stays unchanged for the higher positions.
				if (mStepString != null && progress < mStepString.length) {
					mSubText.setText(mStepString[progress]);
				}
				
				if (mListener != null) {
					mListener.onProgressChanged(progress);
				}
				Util.updateUIEvent();
			}
		});
		
		// Narrow (480px wide) screens use a fixed width for the step area
		if (context.getResources().getDisplayMetrics().widthPixels == 480) {
			View layout = findViewById(R.id.step_layout);
			ViewGroup.LayoutParams param = layout.getLayoutParams();
			// The same 334 px is applied to the step row, the marker row and the bar, because
			// arrangeMarking computes marker positions from the bar's layout width.
			param.width = 334;
			layout.setLayoutParams(param);
			
			layout = findViewById(R.id.step_mark_layout);
			param = layout.getLayoutParams();
			param.width = 334;
			layout.setLayoutParams(param);
			
			param = mBar.getLayoutParams();
			param.width = 334;
			mBar.setLayoutParams(param);
		}
	}

	public void setProgress(int progress) {
		
		// SeekBar does not report a value that has not changed, so when the target equals the
		// current position the label is refreshed here instead; the listener is not called in this
		// case.
		if (progress == mBar.getProgress()) {
			if (mStepString != null && progress < mStepString.length) {
				mSubText.setText(mStepString[progress]);
			}
		} else {
			mBar.setProgress(progress);
		}
	}

	public int getProgress() {
		return mBar.getProgress();
	}
	
	public void setStepCount(int count) {
		// The bar maximum is count - 1 because progress is zero-based: four steps give the values
		// 0 to 3.
		mSteps = count;
		mBar.setMax(mSteps - 1);
		arrangeMarking();
	}
	
	public void setStepString(String[] string) {
		mStepString = string;
		// The array must hold at least one entry; its first and last entries label the two ends.
		mMinText.setText(mStepString[0]);
		mMaxText.setText(mStepString[mStepString.length - 1]);
		
		if (mCenterText.getVisibility() == View.VISIBLE) {
			if (mSteps % 2 == 1) {	// Step 개수가 홀수일 경우 center index만 표출함
				// An odd step count has an exact middle entry: five labels give index (5 - 1) / 2
				// = 2.
				mCenterText.setText(mStepString[(mStepString.length - 1) / 2]);
			}
		}
	}
	
	@Override
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		
		mBar.setEnabled(enable);
		mBtnPlus.setEnabled(enable);
		mBtnMinus.setEnabled(enable);
		mMainText.setEnabled(enable);
		mSubText.setEnabled(enable);
	}
	
	public void setListener(OnProgressChanged listener) {
		mListener = listener;
	}
	
	public void setCenterTextVisible(boolean visible) {
		mCenterText.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	private void arrangeMarking() {
		Resources res = getResources();
		int leftMargin = (int)(14 * res.getDisplayMetrics().density);	// Seekbar의 좌, 우측 Padding 값
		ViewGroup.LayoutParams parm = mBar.getLayoutParams();
		int width = parm.width;
		FrameLayout.LayoutParams markParam = (FrameLayout.LayoutParams) mMarking[0].getLayoutParams();
		int markWidth = markParam.width;
		// Space between markers after both paddings and all marker widths are removed. For
		// example, bar 334 px, density 1 (margin 14), marker 10 px and three steps give (334 - 28
		// - 30) / 2 = 138, so the left margins are 14, 162 and 310.
		int gap = (width - leftMargin * 2 - (markWidth * mSteps)) / (mSteps - 1);
		int i = 0;
		
		// Each marker's left margin advances by that marker's own width plus the gap. Markers past
		// mSteps are hidden by the following loop.
		for (int margin = leftMargin; i < mSteps; i++) {
			markParam = (FrameLayout.LayoutParams) mMarking[i].getLayoutParams();
			markParam.leftMargin = margin;
			mMarking[i].setLayoutParams(markParam);
			mMarking[i].setVisibility(View.VISIBLE);
			margin = margin + markParam.width + gap;
		}
		
		for (; i < mMarking.length; i++) {
			mMarking[i].setVisibility(View.GONE);
		}
	}
	
}

/*
 * Shows a labeled time-zone offset row that opens a TimeZoneDialog when tapped and stores the
 * submitted text. Offsets move between two forms: signed text such as "+ 05:30" for display, and a
 * signed minute count for callers and the change listener. setValue(int) turns minutes into text,
 * and convertBlackBoxInt parses the text back into minutes. Only a dialog submit that changes the
 * value notifies the listener; the setters stay silent.
 */
package com.jaltato.dashcam.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.common.Util;
import com.jaltato.dashcam.common.dialog.TimeZoneDialog;
import com.jaltato.dashcam.util.Logger;

public class TimeZoneSelector extends RelativeLayout {


	private Context mContext;
	private TextView mMainText;
	private TextView mSubText;
	private String mMainTextString;
	/**
	 * Displayed offset text. convertBlackBoxInt expects the "+ 05:30" shape that setValue(int)
	 * produces.
	 */
	private String mValue;
	private OnTimeZoneValueChanged mChangeListener = null;

	private View.OnClickListener mThisClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Util.updateUIEvent();
			TimeZoneDialog dlg = null;
			if (mValue != null && !mValue.isEmpty()) {
				// The dialog receives the value with the colon replaced by a space, so "+ 05:30"
				// becomes "+ 05 30".
				String text = mValue.replace(":", " ");
				dlg = new TimeZoneDialog(mContext, text);
			} else {
				dlg = new TimeZoneDialog(mContext);
			}
			dlg.setTitle(mMainTextString);
			dlg.setListener(mOnDialogSubmit);
			dlg.show();

		}
	};

	private TimeZoneDialog.TimeZoneDialogListener mOnDialogSubmit = new TimeZoneDialog.TimeZoneDialogListener() {

		@Override
		public void onSubmit(String result) {
			// Null or unchanged results are ignored, so the listener fires only on a real change
			// and receives the offset in minutes.
			if (result != null && !result.equals(mValue)) {
				mValue = result;
				mSubText.setText(mValue);

				if (mChangeListener != null) {
					mChangeListener.onValueChanged(convertBlackBoxInt(mValue));
				}
			}

		}
	};

	public TimeZoneSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.view_main_sub_text, this, true);

		mMainText = (TextView) findViewById(R.id.tv_main_text);

		mSubText = (TextView) findViewById(R.id.tv_sub_text);

		setClickable(true);
		setOnClickListener(mThisClickListener);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MainSubTextView);
		mMainTextString = ta.getString(R.styleable.MainSubTextView_mainText);
		if (mMainTextString != null) {
			mMainText.setText(mMainTextString);
		} else {
			mMainTextString = "";
		}
		ta.recycle();

	}

	public void setChangeListener(OnTimeZoneValueChanged l) {
		mChangeListener = l;
	}

	/**
	 * Stores the text as given, without checking its format and without notifying the listener.
	 */
	public void setValue(String value) {
		mValue = value;
		mSubText.setText(mValue);
	}
	
	/**
	 * Formats a minute offset as sign, space and zero-padded HH:MM. For example, -330 gives "-
	 * 05:30", 765 gives "+ 12:45", and 0 gives "+ 00:00".
	 */
	public void setValue(int value) {
		String tz = "";
		if(value <0 ){
			tz = "-";
			value *= -1;
		}else{
			tz = "+";
		}
		int hour = value / 60;
		String hh = "";
		if(hour < 10){
			hh = "0"+hour;
			
		}else{
			hh = String.valueOf(hour);
		}
		int min = value % 60;
		String mm = "";
		if(min < 10){
			mm = "0"+min;
		}else{
			mm = String.valueOf(min);			
		}
		mValue = new StringBuilder(tz).append(" ").append(hh).append(":").append(mm).toString();
		mSubText.setText(mValue);
	}

	public String getValue() {
		return mValue;
	}
	
	public int getIntValue() {
		return convertBlackBoxInt(mValue);
	}

	@Override
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);

		mMainText.setEnabled(enable);
		mSubText.setEnabled(enable);
	}

	private int convertBlackBoxInt(String value) {
		if (value != null && !value.isEmpty()) {
			// Replacing the colon with a space splits "- 05:30" into "-", "05" and "30", which
			// yields -(5 * 60 + 30) = -330.
			String[] tokens = value.replace(":", " ").split(" ");

			// A null or empty value, any token count other than three, or a number that fails to
			// parse all return 0, the same result as "+ 00:00".
			if (tokens.length == 3) {

				String positiveNegative = tokens[0];
				int hour = 0;
				int min = 0;

				try {
					hour = Integer.valueOf(tokens[1]) * 60;
					min = Integer.valueOf(tokens[2]);

				} catch (Exception e) {
					e.printStackTrace();
					Logger.e("TimeZoneSelector", e.getLocalizedMessage());
					return 0;
				}

				int val = hour + min;
				// Only an exact "-" token negates the result; any other sign token counts as
				// positive.
				if (positiveNegative.equals("-")) {
					val *= -1;
				}

				return val;
			} else {
				return 0;
			}
		} else {
			return 0;
		}

	}

	public interface OnTimeZoneValueChanged {
		public void onValueChanged(int val);
	}
}

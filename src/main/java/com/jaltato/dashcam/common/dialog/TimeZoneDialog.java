/*
 * Lets the user choose a UTC-style offset with three NumberPickers for sign, hour (00 to 13) and
 * minute (00, 15, 30, 45). Confirm submits it as "sign HH:MM", for example "+ 05:30". The sign
 * limits the hour to 12 for "-" and 13 for "+", and the top hour allows only minute 00; initView
 * and onValueChange both apply this rule. setContents builds the lookup arrays and the view, which
 * initView then reads to set the ranges and apply an optional preset.
 */
package com.jaltato.dashcam.common.dialog;

import android.content.Context;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.NumberPicker.Formatter;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.RelativeLayout;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.util.Logger;

import java.lang.reflect.Field;

public class TimeZoneDialog extends DialogBase implements OnValueChangeListener{
	private NumberPicker mSign;
	private NumberPicker mHour;
	private NumberPicker mMinute;
	private View mParentView;
	
    private TimeZoneDialogListener mListener = null;
    /**
     * Holds the preset split on single spaces, or null when no preset was given; its token count
     * picks the branch used in initView.
     */
    private String[] mPreValue;
    
    /**
     * Assigned in setContents and read in initView. These fields have no field initializer, which
     * Java would run only after super() returns.
     */
    private String[] SIGN_ARRAY;
    private String[] MINUTE_ARRAY;
    private String[] HOUR_ARRAY;
    
    public interface TimeZoneDialogListener {
		
		void onSubmit(String value);
	}
	
	public TimeZoneDialog(Context context) {
		super(context, true);
		
		mButton1.setText(R.string.btn_cancel);
		mButton2.setText(R.string.btn_confirm);
		
		initView();
	}

	public TimeZoneDialog(Context context, String preValue) {
		super(context, true);
		
		mButton1.setText(R.string.btn_cancel);
		mButton2.setText(R.string.btn_confirm);
		
		// A null or empty preset leaves mPreValue null, so every picker starts at index 0 with
		// full ranges.
		if(preValue != null && !preValue.isEmpty()) mPreValue = preValue.split(" ");
		
		initView();
	}
	
	private void initView() {
		// mParentView and the arrays come from setContents, so initView can only run after it.
		mSign = (NumberPicker) mParentView.findViewById(R.id.sign);
		mHour = (NumberPicker) mParentView.findViewById(R.id.hour);
		mMinute = (NumberPicker) mParentView.findViewById(R.id.minute);
		
		// Blocking descendant focus keeps each picker's inner text field from taking focus, so
		// values change only by scrolling.
		mSign.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mHour.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mMinute.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		
		mSign.setOnValueChangedListener(this);
		mHour.setOnValueChangedListener(this);
		mMinute.setOnValueChangedListener(this);
		
		// The picker min defaults to 0, so sign indices are 0 ("-") and 1 ("+"); each Formatter
		// maps an index to its array text.
		mSign.setMaxValue(SIGN_ARRAY.length-1);
		mSign.setFormatter(new Formatter() {
			
			@Override
			public String format(int value) {
				return SIGN_ARRAY[value];
			}
		});
		// Only a three-token preset sets the sign; otherwise the sign is "-". A token that matches
		// nothing also falls back to index 0 through findIndex.
		if(mPreValue != null && mPreValue.length == 3) {
			mSign.setValue(findIndex(SIGN_ARRAY, mPreValue[0]));
		} else {
			mSign.setValue(0);
		}

		mHour.setMinValue(0);
		mHour.setFormatter(new Formatter() {
			
			@Override
			public String format(int value) {
				return HOUR_ARRAY[value];
			}
		});
		if(mPreValue != null && mPreValue.length == 3) {
			// Hour index 13 is allowed only when the sign is "+" (the last sign index); otherwise
			// the top is 12. The max is set before setValue so the range already covers the preset
			// hour.
			if(mSign.getValue() == mSign.getMaxValue()) {
				mHour.setMaxValue(HOUR_ARRAY.length-1);
			} else {
				mHour.setMaxValue(HOUR_ARRAY.length-2);
			}
			mHour.setValue(findIndex(HOUR_ARRAY, mPreValue[1]));
		} else if(mPreValue != null && mPreValue.length == 2) {
			if(mSign.getValue() == mSign.getMaxValue()) {
				mHour.setMaxValue(HOUR_ARRAY.length-1);
			} else {
				mHour.setMaxValue(HOUR_ARRAY.length-2);
			}
			mHour.setValue(findIndex(HOUR_ARRAY, mPreValue[0]));
		} else {
			mHour.setMaxValue(HOUR_ARRAY.length-2);
			mHour.setValue(0);
		}
		
		mMinute.setMinValue(0);
		mMinute.setFormatter(new Formatter() {
			
			@Override
			public String format(int value) {
				return MINUTE_ARRAY[value];
			}
		});
		if(mPreValue != null && mPreValue.length == 3) {
			// At the top hour the minute range shrinks to index 0, so a preset such as "+ 13 45"
			// asks for minute index 3 outside that range.
			if(mHour.getValue() == mHour.getMaxValue()) {
				mMinute.setMaxValue(0);
			} else {
				mMinute.setMaxValue(MINUTE_ARRAY.length-1);
			}
			mMinute.setValue(findIndex(MINUTE_ARRAY, mPreValue[2]));
		} else if(mPreValue != null && mPreValue.length == 2) {
			if(mHour.getValue() == mHour.getMaxValue()) {
				mMinute.setMaxValue(0);
			} else {
				mMinute.setMaxValue(MINUTE_ARRAY.length-1);
			}
			mMinute.setValue(findIndex(MINUTE_ARRAY, mPreValue[1]));
		} else {
			mMinute.setMaxValue(MINUTE_ARRAY.length-1);
			mMinute.setValue(0);
		}
		
		// clear the pickers' input filters so the formatted texts are accepted
		try{
			// Reads NumberPicker's private field by name; if the lookup or the cast fails, the
			// exception is logged and the pickers keep their default filters.
			Field input = NumberPicker.class.getDeclaredField("mInputText");
			input.setAccessible(true);
			((EditText)input.get(mSign)).setFilters(new InputFilter[0]);
			((EditText)input.get(mHour)).setFilters(new InputFilter[0]);
			((EditText)input.get(mMinute)).setFilters(new InputFilter[0]);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(TimeZoneDialog.class.getSimpleName(), e.getLocalizedMessage());
		}
	}

	@Override
	protected void setContents(RelativeLayout relativeLayout) {
		SIGN_ARRAY = new String[] {"-", "+"};
		// The order of each array fixes which index the pickers show and submit; HOUR_ARRAY
		// indices 12 and 13 are the per-sign limits.
		MINUTE_ARRAY = new String[] {"00", "15", "30", "45"};
		HOUR_ARRAY = new String[] {"00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13"} ;
		
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true this returns relativeLayout itself, which initView searches for
        // the pickers.
        mParentView = inflater.inflate(R.layout.popup_content_timezone, relativeLayout, true);
	}
	
	public void setListener(TimeZoneDialogListener listener) {
		mListener = listener;
	}
	
	/**
	 * Returns the first exact match, or 0 when nothing matches or str is null. Example: "30" in
	 * MINUTE_ARRAY gives 2, and "20" gives 0.
	 */
	private int findIndex(String[] arr, String str) {
		int idx = 0;
		for(int i=0 ; i<arr.length ; i++) {
			if(arr[i].equals(str)) {
				idx = i;
				break;
			}
		}
		return idx;
	}

	@Override
	protected boolean onButton2Clicked() {
		if(mListener != null) {
			// Reads each picker's index back through the same arrays. Example: sign 1, hour 5 and
			// minute 2 give "+ 05:30".
			String valSign = SIGN_ARRAY[mSign.getValue()];
			String valHour = HOUR_ARRAY[mHour.getValue()];
			String valMinute = MINUTE_ARRAY[mMinute.getValue()];
			
			String value = new StringBuilder(valSign).append(" ")
					.append(valHour).append(":")
					.append(valMinute).toString();
			mListener.onSubmit(value);
		}
		return true;
	}

	@Override
	protected boolean onButton1Clicked() {
		// Cancel submits nothing.
		return true;
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// The literals 12 and 13 equal HOUR_ARRAY.length-2 and length-1. Switching from "+" to "-"
		// lowers the hour max, and NumberPicker pulls a current value above the new max down to
		// it.
		if(picker == mSign) {
			if(newVal == 0) {
				mHour.setMaxValue(12);
			} else {
				mHour.setMaxValue(13);
			}
			mHour.invalidate();
			// The highest hour of the new sign allows only minute index 0, as below.
			mMinute.setMaxValue(mHour.getValue() == mHour.getMaxValue() ? 0 : MINUTE_ARRAY.length-1);
		} else if(picker == mHour) {
			// Example: with sign "+", moving the hour to 13 limits the minute to index 0 ("00");
			// moving back to 12 restores all four minutes.
			if(newVal == mHour.getMaxValue()) {
				mMinute.setMaxValue(0);
			} else {
				mMinute.setMaxValue(MINUTE_ARRAY.length-1);
			}
			mMinute.invalidate();
		}  else if(picker == mMinute) {
			// Reapplies the top-hour rule so the minute picker cannot scroll past 00 while the
			// hour is at its maximum.
			if(mHour.getValue() == mHour.getMaxValue()) {
				mMinute.setMaxValue(0);
			} else {
				mMinute.setMaxValue(MINUTE_ARRAY.length-1);
			}
			mMinute.invalidate();
		}
	}
	
}

/*
 * A tappable settings row with a main label, an optional sub label and a check box; tapping
 * anywhere on the row flips the box. The main label comes from the MainSubTextView mainText
 * attribute. Callers observe the state through the check box's own change listener, so both row
 * taps and setChecked calls reach it.
 */
package com.jaltato.dashcam.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.common.Util;

public class CheckPreference extends RelativeLayout {
	private Context mContext;
	private TextView mMainText, mSubText;
	private CheckBox mCheck;
	private String mMainTextString;
	
	public CheckPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
		LayoutInflater.from(mContext).inflate(R.layout.view_check_pref, this, true);
		
		mMainText = (TextView)findViewById(R.id.tv_main_text);
		mSubText = (TextView)findViewById(R.id.tv_sub_text);
		mCheck = (CheckBox)findViewById(R.id.chk_pref);
		setClickable(true);
		setOnClickListener(mThisClickListener);
				
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.MainSubTextView);
		mMainTextString = a.getString(R.styleable.MainSubTextView_mainText);

		// If the attribute is absent, the label keeps the text from the layout and the stored
		// string becomes empty rather than null.
		if (mMainTextString != null) {
			mMainText.setText(mMainTextString);
		} else {
			mMainTextString = "";
		}

		a.recycle();
		
		// Selecting the text view lets marquee ellipsizing, if the layout sets it, scroll a long
		// label.
		mMainText.setSelected(true);
	}
	
	public void setSubText(String text) {
		// The sub label becomes visible only here, so it keeps its layout visibility until a
		// caller supplies text.
		mSubText.setVisibility(View.VISIBLE);
		mSubText.setText(text);
		mSubText.setSelected(true);
	}
	
	public void setChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		mCheck.setOnCheckedChangeListener(listener);
	}
	
	public void setChecked(boolean ischeck) {
		mCheck.setChecked(ischeck);
	}
	
	public boolean isChecked() {
		return mCheck.isChecked();
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		// The children follow the row so the box and both labels show the disabled look; a
		// disabled row also stops delivering clicks to the toggle listener.
		mCheck.setEnabled(enabled);
		mMainText.setEnabled(enabled);
		mSubText.setEnabled(enabled);
	}
	
	private OnClickListener mThisClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Going through setChecked fires any listener installed by setChangeListener before
			// Util.updateUIEvent runs.
			mCheck.setChecked(!mCheck.isChecked());
			Util.updateUIEvent();
		}
	};
}

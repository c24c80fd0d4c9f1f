/*
 * Shows a title, a main and a sub message, an optional bottom text and an optional checkbox inside
 * the DialogBase frame. Both button clicks go to a DialogListener, which decides whether the
 * dialog closes. makeConfirmDialog builds a single-button variant.
 */
package com.jaltato.dashcam.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltato.dashcam.R;

public class MessageDialog extends DialogBase {
	private TextView mMainText;
	private TextView mSubText;
	private TextView mCheckLabel;
	private CheckBox mCheckbox;
	private LinearLayout mCheckArea;

	private DialogListener mListener = null;

	public MessageDialog(Context context) {
		// Passing false stops the base constructor from calling setContents; it is called here
		// instead, once the base has looked up mContentArea.
		super(context, false);

		setContents(mContentArea);
	}

	@Override
	protected void setContents(RelativeLayout contents) {
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View inflatedView = inflater.inflate(R.layout.popup_content_message, contents, true);

		mMainText = (TextView)inflatedView.findViewById(R.id.tv_main_text);
		mSubText = (TextView)inflatedView.findViewById(R.id.tv_sub_text);
		mCheckArea = (LinearLayout)inflatedView.findViewById(R.id.popup_check_area);
		mCheckLabel = (TextView)inflatedView.findViewById(R.id.popup_check_label);
		mCheckbox = (CheckBox)inflatedView.findViewById(R.id.popup_checkbox);
	}

	public void setMainText(int resourceId) {
		mMainText.setText(resourceId);
	}

	public void setMainText(String text) {
		mMainText.setText(text);
	}

	public void setSubText(int resourceId) {
		mSubText.setText(resourceId);
	}

	public void setSubText(String text) {
		mSubText.setText(text);
	}

	public void setBottomText(int resourceId){
		// The view is looked up across the whole dialog on each call and made VISIBLE before its
		// text is set.
		TextView progDesView = (TextView)findViewById(R.id.prog_bottom_text);
		progDesView.setVisibility(View.VISIBLE);
		progDesView.setText(resourceId);
	}
	public void setBottomText(String text){
		TextView progDesView = (TextView)findViewById(R.id.prog_bottom_text);
		progDesView.setVisibility(View.VISIBLE);
		progDesView.setText(text);
	}
	public void setUseCheck(boolean useCheck) {
		// GONE rather than INVISIBLE, so the hidden check area takes no space.
		mCheckArea.setVisibility(useCheck == true ? View.VISIBLE : View.GONE);
	}

	public void setCheckLabel(int resourceId) {
		mCheckLabel.setText(resourceId);
	}

	public boolean isChecked() {
		return mCheckbox.isChecked();
	}

	public void setListener(DialogListener listener) {
		mListener = listener;
	}

	@Override
	protected boolean onButton1Clicked() {
		// Without a listener, both buttons simply close the dialog.
		if (mListener != null) {
			return mListener.onButtonClicked(this, ButtonIndex.BUTTON_1);
		} else {
			return true;
		}
	}

	@Override
	protected boolean onButton2Clicked() {
		if (mListener != null) {
			return mListener.onButtonClicked(this, ButtonIndex.BUTTON_2);
		} else {
			return true;
		}
	}

	public static MessageDialog makeConfirmDialog(Context context, int titleId, int messageId, DialogListener listener) {
		MessageDialog dialog = new MessageDialog(context);

		dialog.setTitle(titleId);
		dialog.setButtonText(ButtonIndex.BUTTON_1, R.string.btn_confirm);
		// Hiding the second button makes show give the first button the single-button background.
		Button button = dialog.getButton(ButtonIndex.BUTTON_2);
		button.setVisibility(View.GONE);
		dialog.setMainText(messageId);
		dialog.setCanceledOnTouchOutside(false);

		// A null listener is replaced by one that always returns true, so the confirm button
		// closes the dialog.
		if (listener == null) {
			listener = new DialogListener() {
				@Override
				public boolean onButtonClicked(Dialog dlg, ButtonIndex buttonIndex) {
					return true;
				}
			};
		}
		dialog.setListener(listener);

		return dialog;
	}

}

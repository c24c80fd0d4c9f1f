/*
 * Shows a password entry dialog with Cancel and Confirm buttons and a "show password" checkbox.
 * Each edit strips characters that Util.isPasswordCode rejects, shows a toast when any were
 * removed, and enables Confirm only while at least 8 characters remain. The checkbox flips the
 * password input-type bits on the field. Confirm hands the current text to the
 * PasswordDialogListener, whose boolean result is returned to DialogBase, while Cancel returns
 * true with no callback.
 */
package com.jaltato.dashcam.common.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.common.Util;
import com.jaltato.dashcam.util.Logger;

public class PasswordDialog extends DialogBase{
	private static final String TAG = "PasswordDialog";

    private TextView mInputLabel;
    private EditText mInputText;

    private TextView mCheckLabel;
    private CheckBox mCheckbox;

    /**
     * Stays null until setListener is called; onButton2Clicked then skips the callback and just
     * returns true.
     */
    private PasswordDialogListener mListener = null;

    private int[] PASSWORD_KEYCODES = {
    		KeyEvent.KEYCODE_0,
            KeyEvent.KEYCODE_1,
            KeyEvent.KEYCODE_2,
            KeyEvent.KEYCODE_3,
            KeyEvent.KEYCODE_4,
            KeyEvent.KEYCODE_5,
            KeyEvent.KEYCODE_6,
            KeyEvent.KEYCODE_7,
            KeyEvent.KEYCODE_8,
            KeyEvent.KEYCODE_9,
            KeyEvent.KEYCODE_A,
            KeyEvent.KEYCODE_B,
            KeyEvent.KEYCODE_C,
            KeyEvent.KEYCODE_D,
            KeyEvent.KEYCODE_E,
            KeyEvent.KEYCODE_F,
            KeyEvent.KEYCODE_G,
            KeyEvent.KEYCODE_H,
            KeyEvent.KEYCODE_I,
            KeyEvent.KEYCODE_J,
            KeyEvent.KEYCODE_K,
            KeyEvent.KEYCODE_L,
            KeyEvent.KEYCODE_M,
            KeyEvent.KEYCODE_N,
            KeyEvent.KEYCODE_O,
            KeyEvent.KEYCODE_P,
            KeyEvent.KEYCODE_Q,
            KeyEvent.KEYCODE_R,
            KeyEvent.KEYCODE_S,
            KeyEvent.KEYCODE_T,
            KeyEvent.KEYCODE_U,
            KeyEvent.KEYCODE_V,
            KeyEvent.KEYCODE_W,
            KeyEvent.KEYCODE_X,
            KeyEvent.KEYCODE_Y,
            KeyEvent.KEYCODE_Z,
            KeyEvent.KEYCODE_MINUS
    };
	
	/**
	 * Subclasses must implement the String overload, which is the one onButton2Clicked calls; the
	 * no-argument overload only supplies a default of true.
	 */
	public static abstract class PasswordDialogListener implements DialogListener {
        public abstract boolean onPositiveButton(String password);
        public boolean onPositiveButton() {
            return true;
        }
    }

	public PasswordDialog(Context context) {
		super(context, true);

        setTitle(R.string.title_wifi_connection);
    }

	@Override
    protected void setContents(RelativeLayout parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns the parent itself, so the lookups below search
        // the whole content area.
        View view = inflater.inflate(R.layout.popup_content_password, parent, true);

        mInputLabel = (TextView) view.findViewById(R.id.popup_input_title);
        mInputText = (EditText) view.findViewById(R.id.popup_input_text);
        mCheckLabel = (TextView) view.findViewById(R.id.popup_input_check_label);
        mCheckbox = (CheckBox) view.findViewById(R.id.popup_input_checkbox);

        mCheckLabel.setText(R.string.label_show_password);

        mButton1.setText(R.string.btn_cancel);
        mButton2.setText(R.string.btn_confirm);
        // Confirm starts disabled and only afterTextChanged turns it on, once the text reaches 8
        // characters.
        mButton2.setEnabled(false);

        mInputText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Set when at least one character is removed during this pass, so the toast shows
				// at most once per callback.
				boolean isInvalid = false;
				// Walks from the end so deleting index i does not shift the characters not yet
				// checked. Deleting from s inside afterTextChanged triggers this callback again,
				// which may strip the text below i before this loop goes on.
				for(int i = s.length() - 1; i >= 0; i--) {
					// Skips indices past the current end after a nested callback has shortened the
					// text.
					if (i >= s.length()) continue;
					char cElement = s.charAt(i);
					if(!Util.isPasswordCode(cElement)) {
						isInvalid = true;
						s.delete(i, i+1);
						// Logs the numeric char code, not the character itself.
						Logger.d(TAG,"Unacceptable char = "+String.valueOf((int)cElement));
					}
				}
				if(isInvalid) {
					Toast.makeText(mContext, R.string.msg_wrong_password2, Toast.LENGTH_SHORT).show();
				}
				
				// The length is taken after stripping: 7 valid characters plus one rejected one
				// leave 7, so Confirm stays off; an eighth valid character turns it on, and
				// deleting one turns it off again.
				if (s.length() >= 8) {
					mButton2.setEnabled(true);
				} else {
					mButton2.setEnabled(false);
				}
			}
		});

        mCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				int inputType = mInputText.getInputType();
				
				if (isChecked) {
					// XOR flips the variation bits, so a TYPE_CLASS_TEXT |
					// TYPE_TEXT_VARIATION_PASSWORD field (0x81) becomes plain text (0x01) and
					// shows its characters; unchecking ORs the bits back in to mask them again.
					inputType = inputType ^ InputType.TYPE_TEXT_VARIATION_PASSWORD;
				} else {
					inputType = inputType | InputType.TYPE_TEXT_VARIATION_PASSWORD;
				}
				
				mInputText.setInputType(inputType);
			}
		});
    }

    public void setListener(PasswordDialogListener listener) {
        mListener = listener;
    }

    @Override
    protected boolean onButton2Clicked() {
        if (mListener != null) {
            // Passes the text exactly as shown in the field, which has already been filtered by
            // the watcher above.
            String inputText = mInputText.getText().toString();
            return mListener.onPositiveButton(inputText);
        }

        return true;
    }

    @Override
    protected boolean onButton1Clicked() {
        // Cancel reports nothing to the listener.
        return true;
    }

}

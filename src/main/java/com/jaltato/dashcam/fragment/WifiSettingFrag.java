/*
 * Lets the user view and change the camera's Wi-Fi SSID and password. On every resume it sets up
 * the title bar, asks AmbaConnection to refresh the Wi-Fi info, and then fills the fields from the
 * cached status, showing the SSID without the wifi_prefix string. Each edit compares the fields
 * with that cached status to decide whether Apply is enabled. Apply checks the text and sends the
 * new settings, showing a restart notice on success and a toast on failure. Cancel reloads the
 * cached values and calls mActivity.swipeOpen.
 */
package com.jaltato.dashcam.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.amba.core.AmbaRemoteStatus;
import com.jaltato.dashcam.amba.protocol.AmbaResultListener;
import com.jaltato.dashcam.common.dialog.MessageDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WifiSettingFrag extends MachLinkFragment {

	private static final String TAG = WifiSettingFrag.class.getSimpleName();

	private static final int MSG_WIFI_INFO_AVAILABLE = 1;
	private static final int MSG_WIFI_RESTARTED = 2;
	private static final int MSG_WIFI_SETTING_APPLIED = 3;

	private Button mApply;
	private Button mCancel;
	private EditText mSsidEdit;
	private EditText mPassword1;
	private EditText mPassword2;
	private CheckBox mShowPassword;

	/**
	 * SSID prefix read from resources. The editable SSID field holds only the part after it.
	 */
	private String mWifiPrefix;

	private View.OnClickListener mButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_apply:
				onBtnApply(v);
				break;
			case R.id.btn_cancel:
				onBtnCancel(v);
				break;
			}
		}
	};

	private TextWatcher mTextWatcher = new TextWatcher() {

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
			// A change in the SSID field or either password field re-checks the Apply button.
			setApplyEnable();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.frag_wifi_setting, container,
				false);
		mApply = (Button) root.findViewById(R.id.btn_apply);
		mCancel = (Button) root.findViewById(R.id.btn_cancel);
		mSsidEdit = (EditText) root.findViewById(R.id.et_wifi_ssid);
		mPassword1 = (EditText) root.findViewById(R.id.et_new_password);
		mPassword2 = (EditText) root.findViewById(R.id.et_verify_password);
		mShowPassword = (CheckBox) root.findViewById(R.id.chk_showpass);

		mApply.setOnClickListener(mButtonListener);
		mCancel.setOnClickListener(mButtonListener);
		mSsidEdit.addTextChangedListener(mTextWatcher);
		mPassword1.addTextChangedListener(mTextWatcher);
		mPassword2.addTextChangedListener(mTextWatcher);
		mShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Checking the box shows both password fields as plain text. TYPE_CLASS_TEXT is
				// ORed in because the variation flags alone carry no input class.
				int tobeInputType = (isChecked) ? (InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) : (InputType.TYPE_TEXT_VARIATION_PASSWORD);
				tobeInputType|=InputType.TYPE_CLASS_TEXT;
				mPassword1.setInputType(tobeInputType);
				mPassword2.setInputType(tobeInputType);
			}
		});

		TextView tv = (TextView) root.findViewById(R.id.wifi_prefix_label);
		tv.setText(R.string.wifi_prefix);
		// The same value is used to strip the SSID in updateWifiInfo and as the start of the regex
		// in getStripSsid.
		mWifiPrefix = getResources().getString(R.string.wifi_prefix);

		// A touch-down on the root closes the soft keyboard. Returning false lets the touch go on
		// to other handlers.
		root.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN
						&& !(v instanceof EditText)) {
					hideKeyboard(v);
				}
				return false;
			}

		});

		mActivity.applyTypefaceRecursive((ViewGroup) root);

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();

		mTitlebar.setTitle(R.string.menu_wifi_setting);
		mTitlebar.setButtons(TitleBarFrag.ButtonType.MENU_LIST, TitleBarFrag.ButtonType.HIDDEN,
				TitleBarFrag.ButtonType.HIDDEN);
		mTitlebar.setListener(mCommonTitleListener);

		// The info is fetched on every resume, so the form shows the camera's current values each
		// time the screen returns.
		requestWifiInfo();
	}

	private void onBtnApply(View v) {
		// Nothing is sent unless both passwords match and all three fields pass the character
		// check.
		if (!checkPassword())
			return;

		// The field value is passed as it stands, without mWifiPrefix added back.
		final String ssid = mSsidEdit.getText().toString();
		final String password = mPassword1.getText().toString();
		hideKeyboard(v);

		// The progress overlay stays up until the callback runs, whatever the result.
		showFullProgress();
		AmbaConnection.getInstance().setWifiSetting(ssid, password,
				new AmbaResultListener() {
					@Override
					public void onResult(boolean result) {
						// The restart dialog is shown only when the camera took the new settings.
						hideFullProgress();
						if (result) {
							showRestartDialog();
						} else {
							Toast.makeText(mActivity, R.string.msg_request_failed, Toast.LENGTH_SHORT).show();
						}
					}
				});

	}

	private void showRestartDialog() {
		MessageDialog.makeConfirmDialog(mActivity,
				R.string.common_wifi_change_setting,
				R.string.msg_wifi_change_setting, null).show();
	}

	private void onBtnCancel(View v) {
		// Cancel discards edits by refilling the form from the cached status, without asking the
		// camera again.
		updateWifiInfo();
		hideKeyboard(v);

		mActivity.swipeOpen();
	}

	private void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) mActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	private void requestWifiInfo() {
		showFullProgress();
		AmbaConnection.getInstance().updateWifiInfo(new AmbaResultListener() {
			@Override
			public void onResult(boolean result) {
				// The fields are refilled even when the refresh failed, from whatever status is
				// cached.
				hideFullProgress();
				updateWifiInfo();
			}
		});
	}

	private void updateWifiInfo() {
		AmbaRemoteStatus.WifiInfo wifiInfo = AmbaConnection.getInstance()
				.getCachedWifiStatus();
		// Example: if the prefix were "CAM_", the SSID "CAM_Car" would show as "Car", while "Car"
		// would show unchanged.
		if (wifiInfo.ssid.startsWith(mWifiPrefix)) {
			mSsidEdit.setText(wifiInfo.ssid.substring(mWifiPrefix.length()));
		} else {
			mSsidEdit.setText(wifiInfo.ssid);
		}

		// Both password fields get the current password, so an untouched form counts as unchanged
		// in setApplyEnable.
		mPassword1.setText(wifiInfo.password);
		mPassword2.setText(wifiInfo.password);

		setApplyEnable();
	}

	private boolean checkPassword() {
		String pass1 = mPassword1.getText().toString();
		String pass2 = mPassword2.getText().toString();
		String ssid = mSsidEdit.getText().toString();
		if (!pass1.equals(pass2)) {
			Toast.makeText(mActivity,
					getString(R.string.msg_not_same_password), Toast.LENGTH_SHORT)
					.show();
			return false;
		}
		// Matches any string that holds a character other than a letter, digit or underscore. So
		// "abc_123" passes, while "abc-123" and "my pass" are rejected. An empty string passes
		// this check.
		Pattern pattern = Pattern.compile(".*[^a-zA-Z0-9_].*");
		Matcher pass1Matcher = pattern.matcher(pass1);
		Matcher pass2Matcher = pattern.matcher(pass2);
		Matcher ssidMatcher = pattern.matcher(ssid);
		if (pass1Matcher.matches() || pass2Matcher.matches() || ssidMatcher.matches()) {
			Toast.makeText(mActivity,
					getString(R.string.msg_wrong_password2), Toast.LENGTH_SHORT)
					.show();
			return false;
		}
		return true;
	}

	private void setApplyEnable() {
		// The fields are trimmed here but not in checkPassword or when sending, so leading or
		// trailing spaces can enable Apply and still fail the character check.
		String ssid = mSsidEdit.getText().toString().trim();
		String newPass = mPassword1.getText().toString().trim();
		String confirmPass = mPassword2.getText().toString().trim();
		AmbaRemoteStatus.WifiInfo cached = AmbaConnection.getInstance()
				.getCachedWifiStatus();
		// The cached SSID is compared with its prefix removed, to match what updateWifiInfo put in
		// the field.
		boolean changedSsid = !ssid.equals(getStripSsid(cached.ssid));
		boolean changedPass = !(newPass.equals(cached.password) && confirmPass
				.equals(cached.password));
		// Apply is enabled only when something differs from the cached status, the SSID is not
		// blank, and the new password has at least 8 characters with a confirmation of the same
		// length. Full equality is left to checkPassword. Example: SSID unchanged, both passwords
		// "abcdefg": the password counts as changed, but its length is 7, so Apply stays disabled.
		mApply.setEnabled((changedSsid || changedPass) && !ssid.isEmpty()
				&& newPass.length() == confirmPass.length()
				&& newPass.length() >= 8);
	}

	private String getStripSsid(String ssid) {
		// Group 1 is everything after the resource prefix, as updateWifiInfo strips it.
		Pattern pattern = Pattern.compile("^" + mWifiPrefix + "(.*)");
		Matcher matcher = pattern.matcher(ssid);
		// The pattern starts with ^, so find succeeds only when the SSID begins with the prefix.
		// Otherwise the SSID is returned whole.
		if (matcher.find()) {
			return matcher.group(1);
		}
		return ssid;
	}
}

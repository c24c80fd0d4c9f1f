/*
 * Shows a title bar with a title and three button slots, one left and two right, whose icon and
 * visibility come from a ButtonType, and passes taps to a single TitlebarListener. onCreateView
 * must run before any setter, because the setters use the views it looks up. Each setButton call
 * records the slot's type in mCurrType so the click handler can report it. adjustTitleText then
 * narrows the title so it stays centred between the visible buttons. Setting the left slot also
 * switches swiping in MainActivity on or off.
 */
package com.jaltato.dashcam.fragment;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.activity.MainActivity;
import com.jaltato.dashcam.common.RuntimeEnv;
import com.jaltato.dashcam.common.Util;

public class TitleBarFrag extends Fragment {
	private TextView mTitleText;
	private Button mBtnLeft;
	private Button mBtnRight1;
	private Button mBtnRight2;
	
	/**
	 * Last type set for each slot: index 0 is LEFT, 1 is RIGHT_LEFT and 2 is RIGHT_RIGHT. An entry
	 * stays null until setButton sets that slot.
	 */
	private ButtonType[] mCurrType = new ButtonType[3];

	/**
	 * Only one listener is kept, so a later setListener replaces the earlier one. Clicks are
	 * dropped while it is null.
	 */
	private TitlebarListener mListener = null;

	public enum ButtonType {
		HIDDEN, MENU_LIST, REFRESH, EDIT, BACK, TRASH, COPY, CANCEL, MENU
	}

	public enum ButtonIndex {
		LEFT, RIGHT_LEFT, RIGHT_RIGHT
	}

	public interface TitlebarListener {
		public void onButton(ButtonIndex whichButton, ButtonType type);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.frag_titlebar, container, false);

		mTitleText = (TextView) layout.findViewById(R.id.tv_titlebar);

		mBtnLeft = (Button) layout.findViewById(R.id.btn_titlebar_left);
		mBtnRight1 = (Button) layout.findViewById(R.id.btn_titlebar_right1);
		mBtnRight2 = (Button) layout.findViewById(R.id.btn_titlebar_right2);

		// All three buttons share one handler, which tells them apart by view id.
		mBtnLeft.setOnClickListener(mInternalListener);
		mBtnRight1.setOnClickListener(mInternalListener);
		mBtnRight2.setOnClickListener(mInternalListener);
		
		// apply font
		Typeface typeface = RuntimeEnv.getInstance(getActivity()).getTypeface();
		Util.applyTypefaceRecursive((ViewGroup) layout, typeface);

		return layout;
	}

	public void setTitle(String str) {
		mTitleText.setText(str);
	}

	public void setTitle(int resId) {
		mTitleText.setText(resId);
	}

	public void setListener(TitlebarListener l) {
		mListener = l;
	}

	public void setButtons(ButtonType buttonLeft, ButtonType buttonRight1,
			ButtonType buttonRight2) {
		// Passing false here lets all three slots change first, so the title is resized once at
		// the end instead of three times.
		setButton(ButtonIndex.LEFT, buttonLeft, false);
		setButton(ButtonIndex.RIGHT_LEFT, buttonRight1, false);
		setButton(ButtonIndex.RIGHT_RIGHT, buttonRight2, false);
		adjustTitleText();
	}

	public void setButton(ButtonIndex whichButton, ButtonType type) {
		setButton(whichButton, type, true);
	}

	public void setButton(ButtonIndex whichButton, ButtonType type,
			boolean adjustTitle) {
		int iconId = -1;
		Button button = null;

		if (whichButton == ButtonIndex.LEFT) {
			button = mBtnLeft;
			mCurrType[0] = type;
			// The left slot also controls swiping in the host MainActivity: only MENU_LIST enables
			// it, and every other type, HIDDEN included, disables it.
			if (getActivity() instanceof MainActivity) {
				if (type == ButtonType.MENU_LIST ) {
					((MainActivity) getActivity()).setSwipeEnabled(true);
				} else {
					((MainActivity) getActivity()).setSwipeEnabled(false);
				}
			}
		} else if (whichButton == ButtonIndex.RIGHT_LEFT) {
			button = mBtnRight1;
			mCurrType[1] = type;
		} else if (whichButton == ButtonIndex.RIGHT_RIGHT) {
			button = mBtnRight2;
			mCurrType[2] = type;
		}

		if (button != null) {
			if (type == ButtonType.HIDDEN) {
				// INVISIBLE rather than GONE keeps the button's space in the layout, so the other
				// views do not shift.
				button.setVisibility(View.INVISIBLE);
			} else {
				button.setVisibility(View.VISIBLE);
				
				switch (type) {
				case BACK:
					iconId = R.drawable.selector_title_btn_back;
					break;
				case CANCEL:
					iconId = R.drawable.selector_title_btn_cancel;
					break;
				case COPY:
					iconId = R.drawable.selector_title_btn_download;
					break;
				case EDIT:
					iconId = R.drawable.selector_title_btn_edit;
					break;
				case MENU :
					iconId = R.drawable.selector_title_btn_menu;
					break;
				case MENU_LIST:
					iconId = R.drawable.selector_title_btn_menulist;
					break;
				case REFRESH:
					iconId = R.drawable.selector_title_btn_init;
					break;
				case TRASH:
					iconId = R.drawable.selector_title_btn_delete;
					break;
				}
				if (iconId != -1) {
					button.setBackgroundResource(iconId);
				}
			}
		}

		if (adjustTitle) {
			adjustTitleText();
		}
	}

	private View.OnClickListener mInternalListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Util.updateUIEvent();

			ButtonIndex which;
			ButtonType type = null;
			if (null != mListener) {
				switch (v.getId()) {
				case R.id.btn_titlebar_left:
					which = ButtonIndex.LEFT;
					// The listener gets the type recorded for the slot, which is what the button
					// currently shows.
					type = mCurrType[0];
					break;
				case R.id.btn_titlebar_right1:
					which = ButtonIndex.RIGHT_LEFT;
					type = mCurrType[1];
					break;
				case R.id.btn_titlebar_right2:
					which = ButtonIndex.RIGHT_RIGHT;
					type = mCurrType[2];
					break;
				default:
					// A click from any other view is ignored.
					return;
				}
				mListener.onButton(which, type);
			}
		}
	};

	/**
	 * Computes a title width that is symmetric about the screen centre: the larger of the left and
	 * right reserves is taken off both sides.
	 */
	private void adjustTitleText() {
		DisplayMetrics metrics = getActivity().getResources()
				.getDisplayMetrics();

		// When no right button is visible, rightEdge stays at the screen width and the right side
		// reserves 0.
		int rightEdge = metrics.widthPixels;
		if (mBtnRight1.getVisibility() == View.VISIBLE
				&& mBtnRight2.getVisibility() == View.VISIBLE) {
			// When both right buttons are shown, whichever lies further left bounds the title.
			rightEdge = Math.min(mBtnRight1.getLeft(), mBtnRight2.getLeft());
		} else if (mBtnRight1.getVisibility() == View.VISIBLE) {
			rightEdge = mBtnRight1.getLeft();
		} else if (mBtnRight2.getVisibility() == View.VISIBLE) {
			rightEdge = mBtnRight2.getLeft();
		}

		int leftEdge = 0;
		if (mBtnLeft.getVisibility() == View.VISIBLE) {
			// The left reserve is the left button's x position plus the width from its layout
			// params.
			leftEdge = mBtnLeft.getLeft()
					+ mBtnLeft.getLayoutParams().width;
		}
		// Example: on a 1080-pixel screen, a left reserve of 150 and right buttons starting at 900
		// (a right reserve of 180) give a margin of 180, so the title is 1080 - 360 = 720 pixels
		// wide.
		int sideMargin = Math.max(leftEdge, metrics.widthPixels - rightEdge);
		int width = metrics.widthPixels - sideMargin * 2;

		ViewGroup.LayoutParams p = mTitleText.getLayoutParams();
		p.width = width;
		mTitleText.setLayoutParams(p);
	}

	public Button getButton(ButtonIndex index) {
		// Each enum value maps to one button, so this returns null only for a null index.
		return (index == ButtonIndex.LEFT ? mBtnLeft : (index == ButtonIndex.RIGHT_LEFT ? mBtnRight1
				: (index == ButtonIndex.RIGHT_RIGHT ? mBtnRight2 : null)));
	}
}

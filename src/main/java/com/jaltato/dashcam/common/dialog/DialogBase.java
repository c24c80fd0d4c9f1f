/*
 * Provides a shared dialog frame for the app's popups: a title, a content area filled by
 * subclasses through setContents, two action buttons and a close button, all taken from one
 * layout. Clicks on the two action buttons are routed to the abstract onButton1Clicked and
 * onButton2Clicked, and their boolean result decides whether the dialog dismisses. When
 * closesOnDisconnection is true, show registers a listener on the shared AmbaConnection so the
 * dialog dismisses itself if the camera link drops, and onDismiss unregisters it. Button styling
 * and the app typeface are applied in show, so text and visibility changes should be made before
 * show.
 */
package com.jaltato.dashcam.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.amba.protocol.AmbaConnectionListener;
import com.jaltato.dashcam.amba.protocol.Enums;
import com.jaltato.dashcam.common.RuntimeEnv;
import com.jaltato.dashcam.common.Util;
import com.jaltato.dashcam.util.Logger;

public abstract class DialogBase extends Dialog implements DialogInterface.OnDismissListener {
    private static final String TAG = "DialogBase";
    protected LinearLayout mDialogView;
    protected RelativeLayout  mContentArea;
    protected TextView        mTitle;
    protected Button          mButton1;
    protected Button          mButton2;
    protected Button          mCloseButton;
    protected View mLineVertical;
    protected Context mContext;
    /**
     * Read in show, to decide whether to register for disconnection, and again in onDismiss, to
     * decide whether to unregister; defaults to true.
     */
    protected boolean closesOnDisconnection = true;

    public interface DialogListener {
        /**
         * Returning true lets the dialog dismiss after the click; returning false keeps it open.
         */
        boolean onButtonClicked(final Dialog which, final ButtonIndex index);
    }

    public enum ButtonIndex {
        BUTTON_1,
        BUTTON_2
    }

    /**
     * The view fields are looked up before setContents runs, so subclasses can use mContentArea
     * and mContext there. When useDefaultContentsView is true, setContents is called from here,
     * before the subclass's own field initializers run, so any subclass field it assigns must have
     * no initializer or that value would be reset afterwards.
     */
    public DialogBase(Context context, boolean useDefaultContentsView) {
        super(context);

        // Must come before setContentView; the platform title bar is dropped and mTitle from the
        // layout is used instead.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mContext = context;

        setContentView(R.layout.dialog_base);

        mDialogView = (LinearLayout) findViewById(R.id.popup_whole);
        mContentArea = (RelativeLayout) findViewById(R.id.popup_content_area);
        mTitle = (TextView) findViewById(R.id.popup_title);
        mButton1  = (Button) findViewById(R.id.popup_btn_1);
        mButton2  = (Button) findViewById(R.id.popup_btn_2);
        mCloseButton = (Button) findViewById(R.id.popup_btn_close);
        mLineVertical = findViewById(R.id.vline_popup_btn);

        mButton1.setOnClickListener(mButtonClick);
        mButton2.setOnClickListener(mButtonClick);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(DialogBase.this != null) {
                    DialogBase.this.dismiss();
                }
            }
        });

        if (useDefaultContentsView) {
            setContents(mContentArea);
        }
    }

    public void setCloseOnDisconnection(boolean closeOnDisconnect) {
        closesOnDisconnection = closeOnDisconnect;
    }

    @Override
    public void setTitle(int resourceId) {
        mTitle.setText(resourceId);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setButtonText(ButtonIndex buttonIndex, int resourceId) {
        Button target = getButton(buttonIndex);
        target.setText(resourceId);
    }

    public void setCloseButtonVisible(boolean isVisible) {
        if (isVisible)
            mCloseButton.setVisibility(View.VISIBLE);
        else
            mCloseButton.setVisibility(View.GONE);
    }
    public Button getButton(ButtonIndex buttonIndex) {
        Button target = null;
        switch (buttonIndex) {
            case BUTTON_1:
                target = mButton1;
                break;
            case BUTTON_2:
                target = mButton2;
                break;
        }

        return target;
    }

    protected abstract void setContents(RelativeLayout contents);
    protected abstract boolean onButton1Clicked();
    protected abstract boolean onButton2Clicked();

    private View.OnClickListener mButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Defaults to true, so a click from any view other than the two action buttons still
            // dismisses.
            boolean shouldClose = true;

            int id = v.getId();
            if (id == R.id.popup_btn_1) {
                // button1 listener
                shouldClose = onButton1Clicked();
            } else if (id == R.id.popup_btn_2) {
                // button2 listener
                shouldClose = onButton2Clicked();
            }

            if (shouldClose) {
                if(DialogBase.this != null) {
                    DialogBase.this.dismiss();
                }
            }
        }
    };

    @Override
    public void show() {
        Logger.v(TAG, "DialogBase.show(). closesOnDisconnection=" + closesOnDisconnection);
        // Registration happens once per show, and only if the link is Connected at that moment.
        if(closesOnDisconnection) {
            reserveClose();
        }
        // Backgrounds depend on which buttons are VISIBLE: both get left and right shapes with the
        // divider shown, and exactly one gets the single shape. If neither is visible, or either
        // is INVISIBLE, the backgrounds stay as they are.
        mLineVertical.setVisibility(View.GONE);
        if(mButton1.getVisibility() == View.VISIBLE && mButton2.getVisibility() == View.VISIBLE){
            mButton1.setBackgroundResource(R.drawable.selector_btn_popup_left);
            mButton2.setBackgroundResource(R.drawable.selector_btn_popup_right);
            mLineVertical.setVisibility(View.VISIBLE);
        }else if((mButton1.getVisibility() == View.GONE && mButton2.getVisibility() == View.VISIBLE) ||
                (mButton1.getVisibility() == View.VISIBLE && mButton2.getVisibility() == View.GONE)){
            if(mButton1.getVisibility() == View.VISIBLE){
                mButton1.setBackgroundResource(R.drawable.selector_btn_popup_single);
            }else if(mButton2.getVisibility() == View.VISIBLE){
                mButton2.setBackgroundResource(R.drawable.selector_btn_popup_single);
            }
        }

        // The typeface is applied to the whole tree, including the views subclasses added in
        // setContents.
        if(mDialogView != null)
            Util.applyTypefaceRecursive(mDialogView, RuntimeEnv.getInstance(mContext).getTypeface());
        super.show();
    }

    /**
     * A dialog shown while not Connected is never registered and stays open across later
     * disconnections. setOnDismissListener replaces any dismiss listener a caller set earlier,
     * because a Dialog holds only one.
     */
    protected void reserveClose() {
        AmbaConnection con = AmbaConnection.getInstance();
        if (con.getConnectionState() != Enums.AmbaConnectionState.Connected) {
            Logger.v(TAG, "State is not Connected. Not registering.");
            return;
        }
        con.addListener(connectionListener);
        setOnDismissListener(this);
    }

    protected void cancelCloseReservation() {
        AmbaConnection con = AmbaConnection.getInstance();
        con.removeListener(connectionListener);
    }

    AmbaConnectionListener connectionListener = new AmbaConnectionListener() {
        @Override
        public void onAmbaStateChanged() {
            AmbaConnection con = AmbaConnection.getInstance();
            // Only the NotConnected state closes the dialog; other state changes are ignored.
            if (con.getConnectionState() == Enums.AmbaConnectionState.NotConnected) {
                Logger.v(TAG, "Disconnected. Showing? = " + DialogBase.this.isShowing());
                if(DialogBase.this != null && DialogBase.this.isShowing()) {
                    // dismiss throws IllegalArgumentException when the window is no longer
                    // attached; the exception is caught so the connection callback carries on.
                    try {
                        DialogBase.this.dismiss();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onGeneralNotification(Enums.AmbaNotification notification) {
            return;
        }
    };

    @Override
    public void onDismiss(DialogInterface dialog) {
        Logger.v(TAG, "onDismiss: closesOnDisconnection+"+closesOnDisconnection + " dlg=" + this);
        // Removal is attempted whenever the flag is true, whether or not reserveClose actually
        // registered.
        if(closesOnDisconnection) {
            cancelCloseReservation();
        }
    }
}

/*
 * Shows a centered indeterminate spinner in a themed dialog. Its show variants skip showing again
 * while it is already visible, and a flag decides whether the back key closes it.
 */
package com.jaltato.dashcam.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.jaltato.dashcam.R;

public class FullProgressDialog extends Dialog {
    ProgressBar mProgress;
    boolean mBackFlag = false;

    public FullProgressDialog(Context context) {
        super(context, R.style.CustomDiaogTheme);

        mProgress = new ProgressBar(context);

        mProgress.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.progress_spinner));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        mProgress.setLayoutParams(params);
        this.setContentView(mProgress);
    }

    /**
     * Leaves mBackFlag at its previous value, which is false unless the other overload set it.
     */
    public void show(boolean isCancelable) {
        if (!isShowing()) {
            setCanceledOnTouchOutside(isCancelable);
            show();
        }
    }

    public void show(boolean isCancelable, boolean  backFlag) {
        if (!isShowing()) {
            setCanceledOnTouchOutside(isCancelable);
            mBackFlag = backFlag;
            // A BadTokenException, raised when the owning window is no longer valid, is swallowed,
            // so the caller continues without a spinner.
            try {
                show();
            } catch (WindowManager.BadTokenException e) {

            }
        }
    }
    @Override
    public void hide() {
        if(isShowing()){
            dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored unless the last two-argument show passed true.
        if(mBackFlag)
            super.onBackPressed();

    }
}

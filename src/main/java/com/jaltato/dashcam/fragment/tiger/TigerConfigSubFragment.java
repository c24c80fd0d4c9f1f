/*
 * Base for the settings sub-screens. It keeps one working copy of the device settings per
 * fragment, lets subclasses edit it through getSetting(), and sends it to the device when the user
 * leaves. The back button and onDestroy both go through applyConfig, which calls
 * saveSettingIfChanged; only the back button pops the fragment once the save is done. A successful
 * save drops the copy, so the next getSetting() starts from the connection's current values.
 */
package com.jaltato.dashcam.fragment.tiger;

import android.os.Bundle;
import android.widget.Toast;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.amba.core.AmbaSetting;
import com.jaltato.dashcam.amba.protocol.AmbaResultListener;
import com.jaltato.dashcam.fragment.MachLinkFragment;
import com.jaltato.dashcam.fragment.TitleBarFrag;
import com.jaltato.dashcam.util.Logger;

public class TigerConfigSubFragment extends MachLinkFragment {

    private static final String TAG = "TigerConfigSubFragment";

    /**
     * Null until the first getSetting() call, and null again after a successful save.
     */
    protected AmbaSetting mSetting = null;

    /**
     * Copies the connection's setting on first use; later calls return the same object, so edits
     * build up in it until saved.
     */
    protected AmbaSetting getSetting() {
        if (mSetting == null) {
            mSetting = AmbaConnection.getInstance().getSetting().getCopy();
        }
        return mSetting;
    }

    protected void saveSettingIfChanged(final Runnable runnable) {

        // Nothing to save if no working copy of the setting was made.
        if (mSetting == null) {
            if (runnable != null)
                runnable.run();
            return;
        }

        final AmbaConnection ambaConn = AmbaConnection.getInstance();
        // The setting is saved only when the copy differs from the device's current setting. The
        // runnable runs on every path but a failed save, which keeps the copy.
        if (!ambaConn.getSetting().equals(mSetting)) {
            showFullProgress();
            Logger.v(TAG, "Setting Changed. Saving..");

            ambaConn.saveSetting(mSetting, new AmbaResultListener() {

                @Override
                public void onResult(final boolean succ) {
                    Logger.v(TAG, "Setting Save Done.");
                    hideFullProgress();
                    if (!succ) {
                        Toast.makeText(mActivity, R.string.msg_request_failed, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Toast.makeText(mActivity, R.string.msg_config_applied, Toast.LENGTH_SHORT).show();

                    // With the copy dropped, a later save with no new edits returns at the null
                    // check instead of comparing again.
                    mSetting = null;
                    if (runnable != null)
                        runnable.run();
                }
            });
        } else {
            Logger.v(TAG, "Setting Not Changed");
            if (runnable != null)
                runnable.run();
        }
    }

    private TitleBarFrag.TitlebarListener mTitleListener = new TitleBarFrag.TitlebarListener() {
        @Override
        public void onButton(final TitleBarFrag.ButtonIndex which, final TitleBarFrag.ButtonType type) {
            // Back saves first and pops only if the save succeeded or nothing needed saving; other
            // buttons go to the common handler.
            if (type == TitleBarFrag.ButtonType.BACK) {
                applyConfig(true);
            } else {
                mCommonTitleListener.onButton(which, type);
            }
        }

    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mTitlebar != null) {
            // Only the back button is shown.
            mTitlebar.setButtons(TitleBarFrag.ButtonType.BACK, TitleBarFrag.ButtonType.HIDDEN,
                    TitleBarFrag.ButtonType.HIDDEN);
            mTitlebar.setListener(mTitleListener);
        }

        // disable swipe
        mActivity.setSwipeEnabled(false);
    }

    protected void applyConfig(final boolean popAfterSave) {
        Logger.w(TAG, "applyConfig(" + popAfterSave + ")");
        saveSettingIfChanged(new Runnable() {
            @Override
            public void run() {

                // onDestroy passes false, so it saves without popping.
                if (!popAfterSave) {
                    return;
                }

                // Popping is skipped once the fragment has no activity, and any exception from
                // popBackStack is ignored.
                if (getActivity() != null) {
                    try {
                        getFragmentManager().popBackStack();
                    } catch (final Exception e) {
                    }
                }
            }

        });
    }

    @Override
    public void onDestroy() {
        // Saves pending edits as the fragment is destroyed, without popping, before the base class
        // tears down.
        applyConfig(false);
        super.onDestroy();
    }
}

/*
 * Lets the user pick a dashcam model from a spinner, shows the local and server firmware versions
 * for it, and downloads that model's firmware through the FirmwareManager singleton. Picking a
 * model sets mSelectedModel, updates the label and the button, and then asks the manager for the
 * newest version. The manager's callback rewrites the label through updateVersion. The download
 * button opens a confirm dialog. Confirming opens a cancellable progress dialog and starts the
 * download: progress callbacks move the bar, and the result closes it and shows an outcome dialog.
 * Every request reads mSelectedModel, so it must be set before requestVersion or
 * startDownloadingFirmware runs.
 */
package com.jaltato.dashcam.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.amba.protocol.Enums;
import com.jaltato.dashcam.common.Util;
import com.jaltato.dashcam.common.dialog.DialogBase;
import com.jaltato.dashcam.common.dialog.MessageDialog;
import com.jaltato.dashcam.common.dialog.ProgressDialog;
import com.jaltato.dashcam.firmware.FirmwareManager;
import com.jaltato.dashcam.fragment.tiger.TigerConfigSubFragment;
import com.jaltato.dashcam.util.Logger;

public class FirmwareDownloadFrag extends TigerConfigSubFragment {
    private static final String TAG = "FirmwareDownloadFrag";
    private Spinner mSpinner;
    private TextView mStatusLabel;
    private ArrayAdapter<CharSequence> mAdapter;
    /**
     * Model whose versions are shown and whose firmware is downloaded. onCreateView first sets it
     * to the manager's model at index 0, and each spinner selection replaces it.
     */
    private Enums.AmbaModel mSelectedModel;
    private Button mDownloadBtn;

    @Override
    public void onStart() {
        super.onStart();
        mTitlebar.setTitle(R.string.firmware_download);
    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.firmware_download, container, false);
        mStatusLabel = (TextView) view.findViewById(R.id.firmware_update_info_label);

        mSpinner = (Spinner) view.findViewById(R.id.spinner_product_name);
        mAdapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.firmware_models, android.R.layout.simple_spinner_item);
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(mAdapter);
        mSpinner.setOnItemSelectedListener(onModelSelectionListener);
        // Seeds the model before any spinner callback, so onResume's requestVersion has a model to
        // ask about.
        mSelectedModel = FirmwareManager.getInstance().getModelAt(0);

        mDownloadBtn = (Button) view.findViewById(R.id.btn_download_firmware);
        mDownloadBtn.setOnClickListener( mDownloadButtonListener );
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume as well as on each selection, so the label is rewritten even when
        // no selection event comes.
        requestVersion();
    }

    private AdapterView.OnItemSelectedListener onModelSelectionListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(final AdapterView<?> parent, View view, int position, long id) {
            Logger.v(TAG, "onItemSelected() index:" + position + " id:" + id);
            // The adapter holds the firmware_models string array, so the item at this position is
            // the model's display text, which selectModelName parses.
            String value = (String) mAdapter.getItem(position);
            selectModelName(value);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            Logger.v(TAG, "Spinner.onNothingSelected()");
            // A cleared selection goes through the same path, so the label and button follow
            // whatever model Enums.parseModel returns for this name.
            selectModelName("");
        }
    };

    /**
     * Parses the display name, shows the locally stored version, and enables downloading only when
     * such a version exists, then requests the server version. For example, a null or empty local
     * version gives "Unknown version for this model" and a disabled button.
     */
    private void selectModelName(String value) {
        Util.updateUIEvent();

        Enums.AmbaModel model = Enums.parseModel(value);
        String localVersion = FirmwareManager.getInstance().getLocalVersion(model);
        String text;
        boolean enabled;
        if (localVersion != null && !localVersion.isEmpty()) {
            text = "Current version is: " + localVersion;
            enabled = true;
        } else {
            text = "Unknown version for this model";
            enabled = false;
        }
        // Set before requestVersion so that the request and its updateVersion callback use the new
        // model and not the previous one.
        mSelectedModel = model;
        mStatusLabel.setText(text);
        mDownloadBtn.setEnabled( enabled );
        // The text set above stays until the request calls back and updateVersion replaces it.
        requestVersion();
    }

    private View.OnClickListener mDownloadButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Util.updateUIEvent();
            Logger.v(TAG, "Button.OnClickListener()");
            final FirmwareManager firmwareManager = FirmwareManager.getInstance();
            // Reads the server version the manager has cached for the selected model to fill the
            // confirm message.
            String version = firmwareManager.getRemoteVersion(mSelectedModel);
            Resources r = mActivity.getResources();

            String message = String.format(r.getString(R.string.confirm_firmware_download_fmt), version);
            message += "\n\n" + r.getString(R.string.note_firmware_download);

            MessageDialog dialog = new MessageDialog(mActivity);
            dialog.setTitle(R.string.firmware_download);
            dialog.setMainText(message);
            dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_cancel);
            dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_2, R.string.btn_confirm);
            dialog.setListener(new DialogBase.DialogListener() {
                @Override
                public boolean onButtonClicked(Dialog dlg, DialogBase.ButtonIndex btn) {
                    // Only BUTTON_2, the confirm button, starts the download. Cancel just falls
                    // through.
                    if (btn == DialogBase.ButtonIndex.BUTTON_2) {
                        startDownloadingFirmware();
                        return true;
                    }
                    return true;
                }
            });
            dialog.show();
        }
    };

    /**
     * Builds a progress dialog with a single cancel button, then starts the download for
     * mSelectedModel. Cancelling with the button or the back key stops the download through the
     * manager. The result closes the dialog and reports the outcome.
     */
    private void startDownloadingFirmware() {
        final FirmwareManager fm = FirmwareManager.getInstance();

        final ProgressDialog pdlg = new ProgressDialog(mActivity);
        pdlg.setTitle(R.string.firmware_download);
        pdlg.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_cancel);
        pdlg.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);
        pdlg.setProgressTextVisible(true);

        pdlg.setCancelable(true);
        // The back key cancels the dialog and fires the cancel listener, but a touch outside the
        // dialog does not.
        pdlg.setCanceledOnTouchOutside(false);

        // Shared by the cancel listener and the cancel button, so both paths stop the download the
        // same way.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                fm.cancelDownloading();
            }
        };

        pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Logger.v(TAG, "ProgressDialog.onCancel");
                runnable.run();
            }
        });

        pdlg.setListener(new DialogBase.DialogListener() {
            @Override
            public boolean onButtonClicked(Dialog dlg, DialogBase.ButtonIndex btnIndex) {
                if (btnIndex == DialogBase.ButtonIndex.BUTTON_1) {
                    Logger.v(TAG, "ProgressDialog.onButtonClick cancel");
                    runnable.run();
                }
                return true;
            }
        });

        pdlg.setMainText(R.string.firmware_downloading);
        pdlg.setProgressType(ProgressDialog.ProgressType.PROGRESS);
        pdlg.show();

        // Hands the manager the Handler of the status label's window, the activity, and the model
        // as it is at this moment.
        fm.startDownload(mStatusLabel.getHandler(), mActivity, mSelectedModel,
                new FirmwareManager.DownloadListener() {
                    @Override
                    public void onProgress(int current, int total) {
                        // Any exception while updating the dialog is logged here and does not
                        // leave the progress callback.
                        try {
                            // Integer division shows whole kilobytes. For example, 1536000 of
                            // 3072000 bytes reads "1500KB" and "/3000KB", while the bar uses the
                            // raw byte counts.
                            int curKb = current / 1024;
                            int totalKb = total / 1024;
                            ProgressBar bar = pdlg.getPercentProgress();
                            bar.setMax(total);
                            bar.setProgress(current);
                            pdlg.setProgressText(curKb + "KB", "/" + totalKb + "KB");
                        } catch (Exception e) {
                            Logger.w(TAG, Log.getStackTraceString(e));
                        }
                    }

                    @Override
                    public void onResult(FirmwareManager.DownloadResult result, String filename) {
                        // For every result the progress dialog is closed before the outcome dialog
                        // opens.
                        pdlg.dismiss();
                        showDownloadDone(result);
                    }
                });
    }

    /**
     * Maps each DownloadResult to a message string. Any result other than the four named cases
     * falls to the general failure text. The dialog has one confirm button and no second button.
     */
    private void showDownloadDone(FirmwareManager.DownloadResult result) {
        Resources r = mActivity.getResources();
        String message;
        switch (result) {
            case Network:
                message = r.getString(R.string.firmeare_download_failed_network);
                break;
            case NoError:
                message = r.getString(R.string.firmware_download_completed);
                break;
            case NoSpaceAvailable:
                message = r.getString(R.string.firmeare_download_failed_nospace);
                break;
            case FileAlreadyExists:
                message = r.getString(R.string.firmeare_download_file_exists);
                break;
            default:
                message = r.getString(R.string.firmeare_download_failed_general);
                break;
        }

        MessageDialog dialog = new MessageDialog(mActivity);
        dialog.setTitle(R.string.firmware_download);
        dialog.setMainText(message);
        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_confirm);
        dialog.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Asks the manager for the selected model's newest version. The runnable runs updateVersion
     * when the manager invokes it through the label's Handler.
     */
    private void requestVersion() {
        Handler handler = mStatusLabel.getHandler();
        FirmwareManager.getInstance().requestRecentVersion(handler, mSelectedModel, new Runnable() {
            @Override
            public void run() {
                updateVersion();
            }
        });
    }

    /**
     * Rewrites the label with both versions for mSelectedModel and puts "Unknown" in place of a
     * null value. Unlike selectModelName, an empty string is shown as it is.
     */
    private void updateVersion() {
        FirmwareManager fm = FirmwareManager.getInstance();
        String localVersion = fm.getLocalVersion(mSelectedModel);
        Logger.v(TAG, "SelectedModel=" + mSelectedModel + " LocalVersion=" + localVersion);
        if (localVersion == null) {
            localVersion = "Unknown";
        }

        String serverVersion = fm.getRemoteVersion(mSelectedModel);
        if (serverVersion == null) {
            serverVersion = "Unknown";
        }

        String message = "Version Information:"
                + "\n - Recent connected blackbox: " + localVersion
                + "\n - Newest version in Server: " + serverVersion;
        mStatusLabel.setText(message);
    }
}

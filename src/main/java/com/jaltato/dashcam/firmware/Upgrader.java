/*
 * Runs a camera firmware upgrade in stages: confirm, unzip, upload, burn. ask checks the package
 * path saved in shared preferences against the connected camera's model id and asks the user to
 * confirm. UnzipThread extracts the package into a temp folder off the calling thread and posts
 * progress and completion back through a Handler. startUpload then sends every extracted file to
 * the camera, and burnFirmware starts the upgrade once the last file arrives. progDlg is shared by
 * all stages, and callbacks that find it null stop, because cancel, errors and clearVariables null
 * it.
 */
package com.jaltato.dashcam.firmware;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.amba.core.AmbaFile;
import com.jaltato.dashcam.amba.protocol.AmbaResultListener;
import com.jaltato.dashcam.amba.protocol.AmbaUploadListener;
import com.jaltato.dashcam.amba.protocol.Enums;
import com.jaltato.dashcam.common.Util;
import com.jaltato.dashcam.common.dialog.DialogBase;
import com.jaltato.dashcam.common.dialog.MessageDialog;
import com.jaltato.dashcam.common.dialog.ProgressDialog;
import com.jaltato.dashcam.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Upgrader {

    private static final String TAG = "Upgrader";

    /**
     * Set to Unzip, UploadPkg or Burn as each stage starts; cancelUpgradingFirmware reads it to
     * pick what to stop, and clearVariables resets it to Null.
     */
    private UpgradeStep mUpgradeStep = UpgradeStep.Null;

    private enum UpgradeStep {
        Null,
        Unzip,
        UploadPkg,
        UploadSetting,
        UploadGuide,
        UploadMicom,
        Burn,
        Count,
    }

    private Context context;

    /**
     * Returns false without any dialog when the saved path does not contain the camera's
     * lower-cased model id, or when no file exists there. Otherwise it shows the confirm dialog
     * and returns true whatever the user picks; only the confirm button goes on to
     * startUpgradingFirmware.
     */
    boolean ask() {
        // shared preferenceからダウンロードファイル名を読み出す
        SharedPreferences pref = context.getSharedPreferences(FirmwareManager.PREFS_DEVICE, Context.MODE_PRIVATE);
        String filename = pref.getString(FirmwareManager.PREFS_KEY_DOWNLOAD_FILENAME, "");

        // モデル名をidから取得
        AmbaConnection conn = AmbaConnection.getInstance();

        // The model check is a plain substring test on the whole saved path, so the id may appear
        // anywhere in it, folders included, and letter case in the path must match the lower-cased
        // id.
        String modelId = conn.getModelId().toString().toLowerCase();
        if (!filename.contains(modelId)) {
            Logger.w(TAG, "Downloaded file doesn't contain modelname(" + modelId + ") filename=" + filename);
            return false;
        }

        final File file = new File(filename);
        if (!file.exists()) {
            Logger.w(TAG, "Downloaded file doesn't exists. filename=" + filename);
            return false;
        }

        Resources res = context.getResources();
        String message = res.getString(R.string.ask_upgrade_firmware);
        // The extra paragraph is chosen once, by the flag passed to the constructor.
        if (additionalMessage) {
            message += "\n\n";
            message += res.getString(R.string.ask_upgrade_firmware_add_info);
        }

        MessageDialog dialog = new MessageDialog(context);
        dialog.setTitle(R.string.firmware_upgrade);
        dialog.setMainText(message);
        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_cancel);
        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_2, R.string.btn_confirm);
        dialog.setListener(new DialogBase.DialogListener() {
            @Override
            public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex buttonIndex) {
                boolean ret = true;
                if (buttonIndex == DialogBase.ButtonIndex.BUTTON_2) {
                    startUpgradingFirmware(file);
                }
                return ret;
            }
        });
        dialog.show();
        return true;
    }

    /**
     * The context is used for resources, preferences and every dialog this class creates.
     */
    Upgrader(Context context, boolean additionalMessage) {
        this.context = context;
        this.additionalMessage = additionalMessage;
    }

    /**
     * Keeps the package file for startUnzip, then opens a determinate progress dialog with only a
     * cancel button. Both closing the dialog and pressing that button go through
     * cancelUpgradingFirmware.
     */
    private void startUpgradingFirmware(File file) {
        this.file = file;

        String message;
        Resources res = context.getResources();
        message = res.getString(R.string.firmware_upgrade_is_in_progress);
        message += "\n\n";
        message += res.getString(R.string.firmware_upgrade_notice);

        ProgressDialog dlg = new ProgressDialog(context);
        dlg.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_cancel);
        dlg.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);
        dlg.setProgressTextVisible(true);
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setProgressType(ProgressDialog.ProgressType.PROGRESS);
        dlg.setTitle(R.string.firmware_upgrade);
        dlg.setMainText(message);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelUpgradingFirmware();
            }
        });
        dlg.setListener(new DialogBase.DialogListener() {
            @Override
            public boolean onButtonClicked(Dialog dialog, DialogBase.ButtonIndex buttonIndex) {
                boolean ret = true;
                cancelUpgradingFirmware();
                return ret;
            }
        });
        dlg.show();

        // progDlg must be set before startUnzip, which writes its text at once, and every later
        // stage reads it.
        progDlg = dlg;

        startUnzip();
    }

    /**
     * The Handler is created on the calling thread and binds to that thread's Looper. Every
     * progress, finish and failure post from the worker therefore runs back on that thread.
     */
    private void startUnzip() {
        mUpgradeStep = UpgradeStep.Unzip;

        Resources res = context.getResources();
        String msg = res.getString(R.string.firmware_upgrade_is_in_progress);
        progDlg.setMainText(msg);

        unzipThread = new UnzipThread();
        unzipThread.handler = new Handler();
        unzipThread.zipFilename = file.getPath();
        unzipThread.start();
    }

    class UnzipThread extends Thread {
        public Handler handler;
        public String zipFilename;

        @Override
        public void run() {
            // The path ends in a slash because unzip builds each output path by appending the
            // entry name straight to it.
            String destdir = AmbaFile.getLocalSaveDirectory() + "/temp/";
            try {
                File dir = new File(destdir);

                // delete saved files
                deleteAll(dir);

                unzip(zipFilename, destdir);
                // unzip throws on any error, so this is posted only when every entry was extracted.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Upgrader.this.onZipFinish();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                // A failed unzip ends the upgrade: nothing is uploaded and the progress dialog closes.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != progDlg) {
                            progDlg.dismiss();
                            progDlg = null;
                        }
                    }
                });
            }
        }

        /**
         * Empties a directory tree but keeps the directory itself. Subfolders are emptied first,
         * since a directory that still holds files cannot be deleted.
         */
        private void deleteAll(File f) {
            if (!f.exists()) {
                Logger.v(TAG, "Not exists: " + f);
                return;
            }

            File[] children = f.listFiles();
            if (null != children) {
                for (File child : children) {
                    if (child.isDirectory()) {
                        deleteAll(child);
                    }
                    boolean deleted = child.delete();
                    Logger.v(TAG, "Deleted: " + deleted + " file: " + child);
                }
            }
        }

        /**
         * Streams every entry of the archive into destdirName and appends each extracted regular
         * file's path to filenames, in archive order. Those paths are the upload list for the next
         * stage. Any failure, including a write error, is rethrown as IOException, so the caller
         * sees only success or one exception.
         */
        public void unzip(String zipname, String destdirName) throws IOException {
            try {
                // The buffer size also serves as the byte-progress threshold below.
                int BUFFER_SIZE_BYTES = 1024 * 1024;
                File file;
                String filename;
                FileOutputStream fileOutputStream;
                ZipInputStream zin;
                ZipEntry ze;
                BufferedOutputStream bufferedOutputStream;
                BufferedInputStream bufferedInputStream;
                byte[] buffer = new byte[BUFFER_SIZE_BYTES];
                int readBytes;

                file = new File(destdirName);
                //if not exists create
                if (!file.isDirectory()) {
                    file.mkdirs();
                }

                // entries must stay inside the destination directory
                String destCanonical = new File(destdirName).getCanonicalPath() + File.separator;

                zin = new ZipInputStream(new FileInputStream(zipname));

                // fileStep counts kept entries, byteStep counts bytes written across all entries,
                // and totalBytes is the running denominator for progress.
                int totalBytes = 0;
                int fileStep = 0;
                int byteStep = 0;
                int lastByteStep = 0;
                // unzip
                try {
                    while ((ze = zin.getNextEntry()) != null) {
                        // getSize is -1 when the entry header carries no size; such entries add
                        // their extracted bytes once written, so totalBytes ends as the bytes
                        // actually written.
                        int fileSize = (int)ze.getSize();
                        if (0 < fileSize) {
                            totalBytes += fileSize;
                        }

                        filename = destdirName + ze.getName();
                        // An entry such as "../x" resolves outside the folder. It is skipped
                        // before it is counted, so it is never written and never reaches
                        // filenames.
                        if (!new File(filename).getCanonicalPath().startsWith(destCanonical)) {
                            Logger.w(TAG, "Skipped entry outside of destination: " + ze.getName());
                            continue;
                        }
                        fileStep++;
                        Logger.v(TAG, "File step " + fileStep + " - " + filename);
                        reportProgress(fileStep, byteStep, totalBytes);
                        if (ze.isDirectory()) {
                            file = new File(filename);
                            if (!file.isDirectory()) {
                                file.mkdirs();
                            }
                        } else {
                            // 압축파일을 푼다.
                            filenames.add(filename);
                            fileOutputStream = new FileOutputStream(filename, false);
                            // The wrapper is not closed in the finally block, because closing it
                            // would also close zin, and later entries are still to be read. Its
                            // read returns -1 at the end of the current entry only.
                            bufferedInputStream = new BufferedInputStream(zin);
                            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                            try {
                                int totalFileBytes = 0;
                                while ((readBytes = bufferedInputStream.read(buffer, 0, buffer.length)) >= 0) {
                                    bufferedOutputStream.write(buffer, 0, readBytes);
                                    totalFileBytes += readBytes;
                                    byteStep += readBytes;
                                    // Progress is posted at each entry start, at each entry end,
                                    // and whenever more than 1,048,576 new bytes have been written
                                    // since the last post. A 3 MiB file with one 1 MiB read each
                                    // time posts on the second and third reads: after the second,
                                    // 2,097,152 minus 0 exceeds the threshold.
                                    if (byteStep - lastByteStep > BUFFER_SIZE_BYTES) {
                                        Logger.v(TAG, "Byte step " + byteStep);
                                        reportProgress(fileStep, byteStep, totalBytes);
                                        lastByteStep = byteStep;
                                    }
                                }
                                Logger.v(TAG, "Unzipped file size: " + totalFileBytes + " file: " + filename);
                                // Entries whose size was known were already added when their
                                // header was read, so only the unknown ones add here, which avoids
                                // counting them twice.
                                if (fileSize <= 0) {
                                    totalBytes += totalFileBytes;
                                }
                                reportProgress(fileStep, byteStep, totalBytes);
                                // closeEntry moves the stream past the rest of this entry so
                                // getNextEntry can start on the next one.
                                zin.closeEntry();
                            } finally {
                                // close these control streams
                                bufferedOutputStream.close();
                                fileOutputStream.close();
                            }
                        }
                    }
                } finally {
                    zin.close();
                }
            } catch (Exception e) {
                Logger.e(TAG, "Unzip exception" + e);
                throw new IOException(e);
            }
        }

        private int getTotalBytes(String zipname) {
            int totalBytes = 0;
            ZipInputStream zin;
            ZipEntry ze;

            try {
                zin = new ZipInputStream(new FileInputStream(zipname));
                while (null != (ze = zin.getNextEntry())){
                    int byteSize = (int)ze.getSize();
                    if (0 < byteSize) {
                        totalBytes += byteSize;
                    }
                    zin.closeEntry();
                }
            } catch (Exception e) {
                Logger.e(TAG, Log.getStackTraceString(e));
            }
            return totalBytes;
        }

        /**
         * Runs on the worker thread; it passes the counts by value so that the posted task sees
         * the numbers of that moment.
         */
        private void reportProgress(final int fileStep, final int byteStep, final int totalBytes) {
            // post to ui thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Upgrader.this.onZipProgress(fileStep, byteStep, totalBytes);
                }
            });
        }

        public void stopUnzip() {
            // not implemented
            Logger.e(TAG, "stopUnzip unimplemented");
        }
    }

    /**
     * Maps unzip progress onto the first tenth of a 1000-step bar. The constant is a long, so the
     * product cannot overflow int. For example, 5,000,000 of 10,000,000 bytes gives 100 *
     * 5,000,000 / 10,000,000 = 50.
     */
    private void onZipProgress(int fileStep, int byteStep, int totalBytes) {
        // A cancel clears progDlg while the worker may still post; those posts then do nothing.
        if (null == progDlg) {
            return;
        }
        Resources res = context.getResources();
        int unzipProgress = (totalBytes == 0 ? 0 : (int)(PROGRESS_PORTION_UNZIP_PERMILL * byteStep / totalBytes));

        ProgressBar p = progDlg.getPercentProgress();
        p.setMax(PERMIL);
        p.setProgress(unzipProgress);
        // The last total seen is kept as the denominator for the upload stage's byte progress.
        this.totalBytes = totalBytes;

        // update UI
        Util.updateUIEvent();
    }

    /**
     * If a cancel or failure already cleared the dialog, the upload never starts.
     */
    private void onZipFinish() {
        Logger.w(TAG, "ZipFinish: Done.");
        if (null == progDlg) {
            return;
        }
        startUpload();
    }

    /**
     * Uploads the filenames list to a fixed folder on the camera. Reaching the final file count
     * moves on to burning; any upload error ends the run by closing the dialog.
     */
    private void startUpload() {
        mUpgradeStep = UpgradeStep.UploadPkg;

        finishedFileBytes = 0;
        Resources res = context.getResources();
        String remoteDstDir = "/tmp/fuse_d/SETTING/";
        AmbaUploadListener uploadListener = new AmbaUploadListener() {
            @Override
            public void onFileProgress(String filepath, int completeCount, int totalCount) {
                if (completeCount < totalCount) {
                    Logger.v(TAG, "Uploading files (" + (completeCount + 1) + "/" + totalCount + ")");
                } else if (completeCount == totalCount) {
                    finishUpload();
                }
            }

            @Override
            public void onBytesProgress(int completeCount, int totalCount) {
                // Upload fills the remaining 900 steps. With 4,000,000 bytes from finished files,
                // 1,000,000 of the current file done and 10,000,000 in total: 100 + 900 *
                // 5,000,000 / 10,000,000 = 550.
                int byteProgress = (int)((PROGRESS_PORTION_UNZIP_PERMILL) + ((PERMIL - PROGRESS_PORTION_UNZIP_PERMILL) * (finishedFileBytes + completeCount)) /totalBytes);
                Logger.v(TAG, "File=(" + completeCount + "/" + totalCount + ") Total=(" + (finishedFileBytes + completeCount) + "/" + (totalBytes) + ")=" + 100.0*(finishedFileBytes + completeCount)/(totalBytes) + " progres=" + byteProgress);
                // When the current file completes, its size joins finishedFileBytes, so the next
                // file's progress is measured on top of it.
                if (completeCount == totalCount) {
                    finishedFileBytes += completeCount;
                }

                ProgressBar p = progDlg.getPercentProgress();
                p.setMax(PERMIL);
                p.setProgress(byteProgress);
            }

            @Override
            public void onUploadError(Enums.AmbaUploadError errorType) {
                Logger.e(TAG, "Upload Error: " + errorType);
                if (null != progDlg) {
                    progDlg.dismiss();
                    progDlg = null;
                }
            }
        };

        AmbaConnection conn = AmbaConnection.getInstance();
        conn.uploadFirmwareFiles(remoteDstDir, filenames, uploadListener);
    }

    /**
     * Asks the connection to stop the transfer, then closes the dialog. Nulling progDlg makes
     * later callbacks that check it do nothing.
     */
    private void cancelUploadingFiles() {
        AmbaConnection.getInstance().cancelUploadingFiles();

        if (null != progDlg) {
            progDlg.dismiss();
            progDlg = null;
        }
    }

    private void finishUpload() {
        burnFirmware();
    }

    /**
     * Switches the bar to continuous, since burning reports only a final result. The burn starts
     * only while the connection state is Connected.
     */
    private void burnFirmware() {
        mUpgradeStep = UpgradeStep.Burn;

        Resources res = context.getResources();
        String msg = res.getString(R.string.firmware_upgrade_is_in_progress);
        msg += "\n\n";
        msg += "[3/3] Burning/Upgrading";
        progDlg.setMainText(msg);
        progDlg.setProgressType(ProgressDialog.ProgressType.CONTINUOUS);

        AmbaConnection conn = AmbaConnection.getInstance();
        if (conn.getConnectionState() != Enums.AmbaConnectionState.Connected) {
            Logger.e(TAG, "AmbaConnectionState is not Nonnected.");
            return;
        }
        // A false result closes the dialog; only a true one shows the completion message.
        conn.startFirmwareUpgrade("", new AmbaResultListener() {
            @Override
            public void onResult(boolean result) {
                if (!result) {
                    // A cancel can clear progDlg, so it is checked first.
                    if (null != progDlg) {
                        progDlg.dismiss();
                        progDlg = null;
                    }
                    return;
                }
                showCompleteMessage();
            }
        });
    }

    /**
     * Called from both the dialog's cancel listener and its cancel button. The work is stopped
     * according to the current stage, and then all shared state is reset, so a stage still running
     * finds progDlg null.
     */
    private void cancelUpgradingFirmware() {
        switch (mUpgradeStep) {
            case Unzip:
                unzipThread.stopUnzip();
                break;
            case UploadPkg:
            case UploadMicom:
                cancelUploadingFiles();
                break;
            case Burn:
                // TODO: implement burn cancel
                break;
            default:
                Logger.w(TAG, "Cancel while step=" + mUpgradeStep);
        }

        clearVariables();
    }

    /**
     * A single confirm button is shown; the upgrade already finished on the camera side, so there
     * is no further action to offer.
     */
    private void showCompleteMessage() {
        Resources res = context.getResources();
        String message = res.getString(R.string.firmware_upgrade_complete);
        message += "\n\n";
        message += res.getString(R.string.firmware_upgrade_reboot_notice);

        MessageDialog dialog = new MessageDialog(context);
        // Shown as the camera reboots; the disconnect that follows must not close it.
        dialog.setCloseOnDisconnection(false);
        dialog.setTitle(R.string.firmware_upgrade);
        dialog.setMainText(message);
        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_confirm);
        dialog.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Returns the upgrader to its idle state. Nulling progDlg is what the null checks in the
     * callbacks rely on.
     */
    private void clearVariables() {
        mUpgradeStep = UpgradeStep.Null;
        progDlg = null;
        unzipThread = null;
        file = null;
        filenames.clear();
        totalBytes = 0;
        finishedFileBytes = 0;
    }

    /**
     * Absolute local paths of extracted files, filled by unzip and read by startUpload; only
     * clearVariables empties it.
     */
    private ArrayList<String> filenames = new ArrayList<String>();
    private UnzipThread unzipThread;
    private File file;
    private ProgressDialog progDlg;
    private final boolean additionalMessage;
    /**
     * Taken from the last unzip progress post; used as the byte denominator during upload.
     */
    private int totalBytes;
    /**
     * Bytes of files already fully uploaded; added to the current file's progress.
     */
    private int finishedFileBytes;
    private static final int PERMIL = 1000;
    /**
     * The unzip stage's share of the bar: 1000 / 10 = 100 steps, as a long so products with it are
     * computed in long.
     */
    private static final long PROGRESS_PORTION_UNZIP_PERMILL = PERMIL / 10L;
}

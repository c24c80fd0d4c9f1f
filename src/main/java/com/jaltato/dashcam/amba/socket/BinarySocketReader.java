/*
 * Collects a binary download from the socket, either in memory or appended to a file in the local
 * save directory, and posts progress and completion to a BinarySocketReaderListener. Bytes come in
 * through onBytesRead, beginDownload supplies the size and an optional filename, and endDownload
 * supplies the checksum, and these may arrive in any order. Bytes read before a filename is known
 * stay in memory and are flushed to the file once beginDownload names it. Completion is reported
 * only when the full byte count and a checksum are both present. The reader's own monitor guards
 * downloadInfo and receivesBytes, and clear() must run before any bytes are accepted.
 */
package com.jaltato.dashcam.amba.socket;

import com.jaltato.dashcam.amba.core.AmbaFile;
import com.jaltato.dashcam.amba.message.AmbaConstant;
import com.jaltato.dashcam.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BinarySocketReader extends SocketReader {
    private static final String TAG = "BinarySocketReader";

    /**
     * State for one download; null between downloads, and created by beginDownload or by the first
     * read.
     */
    protected DownloadInfo downloadInfo;
    /**
     * Starts false, so every read is dropped until clear() runs; cancelDownloadingFile() sets it
     * false again, which also makes already posted progress and completion runnables return early.
     */
    private boolean receivesBytes;

    /**
     * Discards any partial download, logging how many in-memory bytes are dropped, and re-enables
     * reading; call it before each new transfer.
     */
    public void clear() {
        if (downloadInfo != null) {
            Logger.w(TAG, "Has ByteArrayOutputStream = " + (downloadInfo.baos != null));
            if (downloadInfo.baos != null) {
                Logger.v(TAG, "Waste Length = " + downloadInfo.baos.toByteArray().length);
            }
        }
        downloadInfo = null;
        receivesBytes = true;
    }

    public BinarySocketReader(InputStream stream, BinarySocketReaderListener listener) {
        super(stream, listener);
    }

    /**
     * Records the expected size and, the first time a filename is given, checks it, creates the
     * file and checks free space; returns false for a path outside the save directory or for too
     * little space.
     */
    public boolean beginDownload(String filename, int totalBytes) {
        synchronized (this) {
            if (downloadInfo == null) {
                downloadInfo = new DownloadInfo();
            }
            downloadInfo.totalBytes = totalBytes;

            if (filename != null) {
                if (downloadInfo.filename == null) {
                    if (!isInSaveDirectory(filename)) {
                        Logger.e(TAG, "Filename " + filename + " is outside of the save directory.");
                        return false;
                    }
                    setFilename(filename);
                    long remainSpace = AmbaFile.getAvailableBytes(downloadInfo.filename);
                    // The product is taken as long so that a large total times the multiplier
                    // cannot wrap around the int range.
                    if (remainSpace < ((long)totalBytes * AmbaConstant.DOWNLOADER_FREE_SPACE_MULTIPLIER)) {
                        Logger.e(TAG, "We have " + remainSpace + " bytes available. We need " + ((long)totalBytes * AmbaConstant.DOWNLOADER_FREE_SPACE_MULTIPLIER) + " bytes.");
                        return false;
                    }

                    //If they gave us a filename AFTER already downloading, write
                    //our baos to the file
                    if (downloadInfo.baos != null) {
                        // Flushing here keeps the bytes in order: bytes read before the name
                        // arrived go first, and later reads are appended after them.
                        byte[] bytes = downloadInfo.baos.toByteArray();
                        appendBytesToFile(bytes, bytes.length);
                        downloadInfo.baos = null;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Stores the checksum, which onBytesRead treats as the signal that completion may be reported;
     * downloadInfo must already exist from beginDownload or from a read.
     */
    public void endDownload(String checksum, int totalBytes) {
        synchronized (this) {
            downloadInfo.checksum = checksum;

            //If the total wasn't set yet, take it now.
            if (downloadInfo.totalBytes == 0) {
                downloadInfo.totalBytes = totalBytes;
            }

            Logger.d(TAG, "2. total=" + downloadInfo.totalBytes + " down=" + downloadInfo.downloadedBytes + " checksum=" + downloadInfo.checksum);

            // Covers the case where every byte arrived before the checksum: for example, 100 of
            // 100 bytes read earlier left completion unreported, so it is reported here.
            if (downloadInfo.downloadedBytes == totalBytes) {
                //It could be we received all bytes before this call.
                reportDownloadDone();
            }
        }
    }

    @SuppressWarnings("unused")
    public void cancelDownloadingFile() {
        synchronized (this) {
            if (downloadInfo != null && downloadInfo.filename != null) {
                // Removes the partial file; with receivesBytes false, later reads are ignored
                // until clear().
                new File(downloadInfo.filename).delete();
                downloadInfo.filename = null;
                receivesBytes = false;
            } else {
                Logger.v(TAG, "Doing nothing on cancelDownlaodFile()");
            }
        }
    }

    /**
     * Canonical paths resolve "..", so a name such as "../x" that leaves the directory fails the
     * prefix test. The trailing separator stops a sibling such as "save2" from matching a base of
     * "save". Any IOException rejects the name.
     */
    private static boolean isInSaveDirectory(String filename) {
        String saveDir = AmbaFile.getLocalSaveDirectory();
        try {
            String base = new File(saveDir).getCanonicalPath();
            String target = new File(saveDir + filename).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Stores the full path, creates the directory if needed, and replaces any existing file with
     * an empty one so that appends start from zero bytes.
     */
    private void setFilename(String filename) {
        String saveDir = AmbaFile.getLocalSaveDirectory();
        downloadInfo.filename = saveDir + filename;
        //Make folder if it doesn't exist
        File folder = new File(saveDir);
        boolean dirs = folder.mkdirs();

        File file = new File(downloadInfo.filename);
        boolean fileCreated = false;

        try {
            if (file.exists()) {
                boolean deleted = file.delete();
                Logger.v(TAG, "deleted = " + deleted);
            }
            fileCreated = file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Logger.v(TAG, folder + " made = " + dirs + ". " + file + " created = " + fileCreated);
    }

    public interface BinarySocketReaderListener extends SocketReaderListener {
        void onDownloadProgress(int current, int total);

        void onDownloadDone(byte[] data);
    }

    /**
     * Bytes go to memory until a filename is known and straight to the file after that. Example:
     * with a total of 100, reads of 60 and 40 bring downloadedBytes to 100. Completion is reported
     * at once if the checksum has arrived; otherwise endDownload reports it.
     */
    @Override
    protected void onBytesRead(final byte[] buffer, int read) {
        synchronized (this) {
            if (!receivesBytes) {
                Logger.w(TAG, "receivesBytes is false on onBytesRead(" + read + ")");
                return;
            }

            // A read can come before beginDownload, so state is created here with totalBytes still
            // 0.
            if (downloadInfo == null) {
                downloadInfo = new DownloadInfo();
            }

            //Save bytes
            if (downloadInfo.filename == null) {
                //Save it in memory
                if (downloadInfo.baos == null) {
                    Logger.i(TAG, "Creating a ByteArrayOutputStream() for " + read + " bytes");
                    downloadInfo.baos = new ByteArrayOutputStream();
                }
                downloadInfo.baos.write(buffer, 0, read);
            } else {
                //Save it to disk
                appendBytesToFile(buffer, read);
            }

            //Report progress
            downloadInfo.downloadedBytes += read;

            if (downloadInfo.downloadedBytes == downloadInfo.totalBytes) {
                Logger.v(TAG, "Calling last reportProgress(): " + downloadInfo.totalBytes);
            }

            reportProgress(downloadInfo.downloadedBytes, downloadInfo.totalBytes);

            //The checksum may not have arrived yet;
            //then endDownload() reports completion.
            if (downloadInfo.downloadedBytes == downloadInfo.totalBytes) {
                Logger.d(TAG, "1. total=" + downloadInfo.totalBytes + " down=" + downloadInfo.downloadedBytes + " checksum=" + downloadInfo.checksum);
                if (downloadInfo.checksum != null)
                    reportDownloadDone();
            }
        }
    }

    /**
     * Posted so the listener runs on the handler's thread; the check inside drops reports that a
     * cancel has made stale.
     */
    protected void reportProgress(final int downloadedBytes, final int totalBytes) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!receivesBytes) {
                    Logger.w(TAG, "ReceivesBytes is false on reportProgress/post(" + downloadedBytes + ")");
                    return;
                }

                if (downloadedBytes == totalBytes) {
                    Logger.v(TAG, "sending last progress: " + totalBytes);
                }
                ((BinarySocketReaderListener) listener).onDownloadProgress(downloadedBytes, totalBytes);
            }
        });
    }

    /**
     * downloadInfo is read when the runnable runs, not when it is posted. Afterwards it is
     * cleared, so the next read starts a new download. The data passed on is null when the bytes
     * went to a file.
     */
    protected void reportDownloadDone() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (downloadInfo == null) {
                    Logger.e(TAG, "DownloadInfo is null on reportDownloadDOne !!");
                    return;
                }
                // A file cancelled after all its bytes came is not reported done.
                if (!receivesBytes) {
                    return;
                }

                byte[] bytes = (downloadInfo.baos == null) ? null : downloadInfo.baos.toByteArray();

                ((BinarySocketReaderListener) listener).onDownloadDone(bytes);

                //We're done with downloadInfo
                downloadInfo = null;
            }
        });
    }

    /**
     * Opens the file in append mode for each chunk and closes it at once; a write failure is
     * posted to the listener as an error instead of being thrown.
     */
    protected void appendBytesToFile(byte[] bytes, int count) {
        try (FileOutputStream fos = new FileOutputStream(downloadInfo.filename, true)) {
            fos.write(bytes, 0, count);
        } catch (final Exception e) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onErrorOccurred(e);
                }
            });
        }
    }

    protected class DownloadInfo {
        public ByteArrayOutputStream baos;
        public String filename;
        public int downloadedBytes;
        public int totalBytes;
        public String checksum;
    }
}

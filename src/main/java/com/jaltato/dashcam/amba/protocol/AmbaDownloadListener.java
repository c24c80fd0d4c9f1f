package com.jaltato.dashcam.amba.protocol;

/**
 * A listener for Amba download requests.
 */
public interface AmbaDownloadListener extends AmbaFileListener {
    /**
     * Byte counts are int, so a total over Integer.MAX_VALUE bytes cannot be reported.
     */
    void onBytesProgress(int downloadedBytes, int totalBytes);

    void onDownloadError(Enums.AmbaDownloadError downloadError);
}

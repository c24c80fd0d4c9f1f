package com.jaltato.dashcam.amba.protocol;

/**
 * A listener for Amba uploading requests.
 */
public interface AmbaUploadListener {
    void onBytesProgress(int uploadedBytes, int totalBytes);

    /**
     * Unlike AmbaFileListener, this identifies the file by name rather than by AmbaFile.
     */
    void onFileProgress(String filename, int current, int total);
    void onUploadError(Enums.AmbaUploadError uploadError);
}

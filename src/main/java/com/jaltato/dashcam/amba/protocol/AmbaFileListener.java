package com.jaltato.dashcam.amba.protocol;

import com.jaltato.dashcam.amba.core.AmbaFile;

/**
 * A listener on the progress of files on Amba devices.
 */
public interface AmbaFileListener {
    /**
     * Reports progress per AmbaFile; download listeners get byte counts through onBytesProgress
     * instead.
     */
    void onFileProgress(AmbaFile file, int current, int total);
}

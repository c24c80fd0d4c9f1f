package com.jaltato.dashcam.amba.protocol;

/**
 * A listener on asynchronous operation results.
 */
public interface AmbaResultListener {
    /**
     * Called with the result of an asynchronous operation.
     * @param result whether the operation succeeded
     */
    void onResult(boolean result);
}

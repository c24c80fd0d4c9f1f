/*
 * Callback interface that receives a live-view status through onLiveStatus.
 */
package com.jaltato.dashcam.amba.protocol;

import com.jaltato.dashcam.amba.core.AmbaRemoteStatus;

public interface AmbaLiveStatusListener {
    void onLiveStatus(AmbaRemoteStatus.LiveView status);
}

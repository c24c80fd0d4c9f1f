package com.jaltato.dashcam.amba.protocol;

/**
 * A listener interface for Amba connections.
 */
public interface AmbaConnectionListener {
    void onGeneralNotification(Enums.AmbaNotification notification);

    /**
     * Carries no payload, so the listener has to read the current state itself.
     */
    void onAmbaStateChanged();
}

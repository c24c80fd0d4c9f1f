package com.jaltato.dashcam.amba.protocol;

import com.jaltato.dashcam.common.FlavorConfig;

public class Enums {
    public enum AmbaConnectionState {
        NotConnected,     //Not connected to the Amba (normal state)
        Connecting,       //Begin the process of connecting to the Amba.
        Connected,        //We're connected and streams have been sent
        Disconnecting     //We're disconnecting from the Amba
    }

    public enum AmbaDisconnectionReason {
        Nothing,          //No issue.
        Unknown,
        ByUser,
        ConnectionFailure,
        ReaderStreamError,
        WriterStreamError,
        ResponseError,
        TimeoutExpired,
        SystemTimeout,
        RequestTimeout,
        WiFiNotEnabled,
        NoWiFi,
        InvalidSsid,
        NoLocalIpAddress,
        ServerShutdown,
        ServerError,
        ResetWiFi,
        BurnFirmware,
        Count
    }

    /**
     * Describes a download error.
     */
    public enum AmbaDownloadError {
        Nothing,                //No error occurred.
        InsufficientMemory,     //Could not download due to insufficient memory.
        ServerReportedFailure   //The server could not complete the download.
    }

    /**
     * Describes an upload error.
     */
    public enum AmbaUploadError {
        Nothing,                //No error occurred.
        InsufficientMemory,     //Could not upload due to insufficient memory.
        UserCanceled,           //User canceled uploading.
        ServerReportedFailure   //The server could not complete the upload.
    }

    /**
     * Describes a notification by the Amba.
     */
    public enum AmbaNotification {
        UnknownError,           //The Amba sent us a code that we couldn't recognize.
        StartingConversation,   //The socket was opened and we're ready to send messages to the Amba.
        RearCamDisconnection,   //The connection with the rear camera was lost.
        FileDownloadComplete,   //A file is completely downloaded on the phone.
        FileDownloadFail,       //The Amba was unable to download a file.
        Timeout,                //The Amba server timed out.
        ModelDetected,          //The Amba Server detected the connected model
        Count
    }

    /**
     * Describes a model of Dashcam.
     */
    public enum AmbaModel {
        Null,
        UnknownModel,           //Unknown/generic dashcam
        F750,
        F770,
        IB01,
        X350,
        IB01_AU,
        XW10,
        FA700,
        Count
    }

    /**
     * Matching is exact and case-sensitive. Null gives DEFAULT_MODEL, and any other unlisted name
     * gives UnknownModel. IB01_AU is never returned here.
     */
    public static AmbaModel parseModel(String modelName) {
        if (modelName == null)
            return DEFAULT_MODEL;
        if ("F750".equals(modelName))
            return AmbaModel.F750;
        if ("F770".equals(modelName))
            return AmbaModel.F770;
        if ("X350".equals(modelName))
            return AmbaModel.X350;
        if ("XW10".equals(modelName))
            return AmbaModel.XW10;
        if ("IB01".equals(modelName))
            return AmbaModel.IB01;
        if ("FA700".equals(modelName))
            return AmbaModel.FA700;

        return AmbaModel.UnknownModel;
    }
    /**
     * Comes from the build flavor configuration. parseModel returns it only for a null name.
     */
    public static final AmbaModel DEFAULT_MODEL = FlavorConfig.DEFAULT_MODEL;
}

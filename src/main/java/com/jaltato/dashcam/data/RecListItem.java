/*
 * Serializable record of one recorded file: its index, path prefix and full path, timestamp, front
 * or rear position, and whether it is downloaded or checked. Items start with source Wifi, index
 * -1, an empty prefix and unchecked; the constructor sets every field except mSource and mbCheck.
 */
package com.jaltato.dashcam.data;

import java.io.Serializable;

public class RecListItem implements Serializable{

    private static final long serialVersionUID = 161394426777310307L;

    public SourceType mSource = SourceType.Wifi;
    public int 	mIndex = -1;
    public String 	mPathPrefix = "";
    public boolean 	mbCheck = false;
    public boolean 	mbDownloaded = false;
    public Position mPosition;
    public long 	mTimestamp;
    public String 	mFullPath;

    public enum SourceType {
        Wifi,
        @Deprecated
        SDCard
    }

    public enum Position {
        FRONT,
        REAR
    }

    public RecListItem(int index, String prefix, String fullpath, long timestamp, Position position, boolean bDownloaded) {
        mIndex = index;
        mPathPrefix = prefix;
        mFullPath = fullpath;
        mTimestamp = timestamp;
        mPosition = position;
        mbDownloaded = bDownloaded;
    }

}

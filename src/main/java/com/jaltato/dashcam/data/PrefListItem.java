/*
 * Describes one row of a settings list: an id, a layout type, main and optional sub text, whether
 * an arrow is shown, and an enabled flag. Each static factory picks a ViewType and an arrow flag
 * and sets the main text, leaving mSubText null for the caller to fill. Rows start enabled until
 * setEnabled(false) is called.
 */
package com.jaltato.dashcam.data;

public class PrefListItem {
    public int id;
    public ViewType mType;
    public String mMainText;
    public String mSubText;
    public boolean mbShowArrow = false;
    private boolean mbEnabled = true;

    /**
     * Hidden so every item is built with an id, a type and an arrow flag.
     */
    private PrefListItem() {
    }

    public PrefListItem(int id, ViewType type , boolean bShowArrow) {
        this.id = id;
        mType = type;
        mbShowArrow = bShowArrow;
    }

    public void setEnabled(boolean state) {
        mbEnabled = state;
    }

    public boolean isEnabled() {
        return mbEnabled;
    }

    public static PrefListItem newDefault(int id, String text) {
        PrefListItem item = new PrefListItem(id,ViewType.MAIN_TEXT_ONLY, false);
        item.mMainText = text;
        return item;
    }

    public static PrefListItem newRightText( int id, String text) {
        PrefListItem item = new PrefListItem(id,ViewType.RIGHT_TEXT, false);
        item.mMainText = text;
        return item;
    }


    public static PrefListItem newHasSubArrow( int id, String text) {
        PrefListItem item = new PrefListItem(id,ViewType.MAIN_TEXT_ONLY, true);
        item.mMainText = text;
        return item;

    }

    /**
     * Uses the DUALSAVE_COUNT layout; the sub text is left null.
     */
    public static PrefListItem newSubText(int id, String text) {
        PrefListItem item = new PrefListItem(id, ViewType.DUALSAVE_COUNT, false);
        item.mMainText = text;
        return item;
    }

    public enum ViewType {
        RIGHT_TEXT,
        LOWER_TEXT,

        MAIN_TEXT_ONLY, //main text

        DUALSAVE_COUNT
    }

    /**
     * The only factory that gives the LOWER_TEXT layout; it also shows the arrow.
     */
    public static PrefListItem newHasSubArrowLower(int id, String text) {
        PrefListItem item = new PrefListItem(id, ViewType.LOWER_TEXT, true);
        item.mMainText = text;
        return item;
    }
}

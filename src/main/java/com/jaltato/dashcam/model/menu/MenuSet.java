/*
 * Base holder for a model's menu. Subclasses fill menuItems and set ambaModel in their
 * constructors, and callers read both through the getters. getMenuItems hands out the live list,
 * so any change a caller makes shows up in the set.
 */
package com.jaltato.dashcam.model.menu;

import com.jaltato.dashcam.amba.protocol.Enums;

import java.util.ArrayList;

/**
 * Base class for each model's menu
 */

public class MenuSet {

    /**
     * Insertion order is kept; F770Menu depends on a fixed index into it.
     */
    protected ArrayList<MenuItem> menuItems = new ArrayList<>();
    public Enums.AmbaModel getModel(){ return ambaModel; }

    // NOTE: subclasses _must_ set this value
    protected Enums.AmbaModel ambaModel;
    public ArrayList<MenuItem> getMenuItems(){ return menuItems; }


    /**
     * Immutable entry: a label resource id, an image resource id and an alwaysOn flag.
     */
    public static class MenuItem{
        public final int labelResId;
        public final int imageResId;
        public final boolean alwaysOn;

        public MenuItem(int labelResId){
            this.labelResId = labelResId;
            this.imageResId = 0; // section/header
            this.alwaysOn = false;
        }

        /**
         * Passing 0 as imageResId makes this item count as a section too.
         */
        public MenuItem(int labelResId, int imageResId, boolean alwaysOn){
            this.labelResId = labelResId;
            this.imageResId = imageResId;
            this.alwaysOn = alwaysOn;
        }

        /**
         * Checks only the image id, so any item whose image is 0 counts as a header.
         */
        public boolean isSection(){ return (imageResId == 0); }

        @Override
        public String toString() {
            // Prints the simple class name and the raw label resource id, for example
            // MenuItem.<id>, not the label text.
            return this.getClass().getSimpleName()+"."+labelResId;
        }
    }
}

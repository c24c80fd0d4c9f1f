/*
 * One row of a grouped recording list, either a header that carries a label or a record that
 * carries an AmbaFile, told apart by mType. Each factory method sets exactly one of mHeaderString
 * and mItem and leaves the other null.
 */
package com.jaltato.dashcam.data;

import com.jaltato.dashcam.adapter.RecListBaseAdapter;
import com.jaltato.dashcam.amba.core.AmbaFile;

import java.io.Serializable;

public class ListItem implements Serializable {
    private static final long serialVersionUID = 4279269103381043514L;

    public RecListBaseAdapter.ItemType mType;
    public String mHeaderString;
    public AmbaFile mItem;

    public static ListItem newItem(AmbaFile file) {
        ListItem item = new ListItem();
        item.mType = RecListBaseAdapter.ItemType.RECORD_ITEM;
        item.mItem = file;
        item.mHeaderString = null;
        return item;
    }

    public static ListItem newHeader(String header) {
        ListItem item = new ListItem();
        item.mType = RecListBaseAdapter.ItemType.GROUP_HEADER;
        item.mItem = null;
        item.mHeaderString = header;
        return item;
    }
}

/*
 * Builds the X350 side menu in its constructor as an ordered list of section headers and icon
 * entries. It matches F750Menu except that it has no dual-save management entry, so items after
 * memory management sit one index earlier.
 */
package com.jaltato.dashcam.model.menu;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.amba.protocol.Enums;

public class X350Menu extends MenuSet {

    public X350Menu(){
        super();
        // getModel reports X350 for this set.
        ambaModel = Enums.AmbaModel.X350;
        menuItems.add(new MenuItem(R.string.menu_label_reclist));
        menuItems.add(new MenuItem(R.string.menu_drive_rec, R.drawable.selector_menu_icon_time, false));
        menuItems.add(new MenuItem(R.string.menu_drive_event, R.drawable.selector_menu_icon_time_shock, false));
        // Index 3, the same slot as in F750Menu; X350 keeps parking motion rather than parking
        // video.
        menuItems.add(new MenuItem(R.string.menu_parking_motion, R.drawable.selector_menu_icon_p_motion, false));
        menuItems.add(new MenuItem(R.string.menu_parking_event, R.drawable.selector_menu_icon_p_shock, false));
        menuItems.add(new MenuItem(R.string.menu_manual_rec, R.drawable.selector_menu_icon_hand, false));
        menuItems.add(new MenuItem(R.string.menu_downloads, R.drawable.selector_menu_icon_downloads, true));
        menuItems.add(new MenuItem(R.string.menu_label_memmanage));
        // Memory management is the only entry under its header; there is no dual-save item.
        menuItems.add(new MenuItem(R.string.menu_mem_mamage, R.drawable.selector_menu_icon_sdcard, false));
        menuItems.add(new MenuItem(R.string.menu_label_setting));
        menuItems.add(new MenuItem(R.string.menu_blackbox_setting, R.drawable.selector_menu_icon_setting, false));
        menuItems.add(new MenuItem(R.string.menu_wifi_setting, R.drawable.selector_menu_icon_wifi, false));
        // Uses the general firmware label, as F750Menu does, not the IB01 one.
        menuItems.add(new MenuItem(R.string.menu_firmware, R.drawable.selector_menu_icon_setting, true));
        menuItems.add(new MenuItem(R.string.menu_label_info));
        menuItems.add(new MenuItem(R.string.menu_app_info, R.drawable.selector_menu_icon_appinfo, true));
        menuItems.add(new MenuItem(R.string.menu_blackbox_info, R.drawable.selector_menu_icon_bb, false));
        menuItems.add(new MenuItem(R.string.menu_gps_info, R.drawable.selector_menu_icon_gps, false));
    }
}

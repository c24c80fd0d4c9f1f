/*
 * Builds the IB01_AU side menu in its constructor as an ordered list of section headers and icon
 * entries. Compared with F750Menu, it has no parking motion or parking event entries and uses the
 * IB01 firmware label. Its items match IB01Menu one for one, so only ambaModel tells the two
 * apart.
 */
package com.jaltato.dashcam.model.menu;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.amba.protocol.Enums;

public class IB01AuMenu extends MenuSet {

    public IB01AuMenu(){
        super();
        // getModel returns this value; it is the only field that differs from IB01Menu.
        ambaModel = Enums.AmbaModel.IB01_AU;
        menuItems.add(new MenuItem(R.string.menu_label_reclist));
        menuItems.add(new MenuItem(R.string.menu_drive_rec, R.drawable.selector_menu_icon_time, false));
        menuItems.add(new MenuItem(R.string.menu_drive_event, R.drawable.selector_menu_icon_time_shock, false));
        // Manual rec follows drive event directly because there are no parking entries, which
        // matches supportsParking false in IB01AuFunction.
        menuItems.add(new MenuItem(R.string.menu_manual_rec, R.drawable.selector_menu_icon_hand, false));
        menuItems.add(new MenuItem(R.string.menu_downloads, R.drawable.selector_menu_icon_downloads, true));
        menuItems.add(new MenuItem(R.string.menu_label_memmanage));
        menuItems.add(new MenuItem(R.string.menu_mem_mamage, R.drawable.selector_menu_icon_sdcard, false));
        // Dual-save management is kept, as in F750Menu.
        menuItems.add(new MenuItem(R.string.menu_dualsave_manage, R.drawable.selector_menu_icon_dualsave, false));
        menuItems.add(new MenuItem(R.string.menu_label_setting));
        menuItems.add(new MenuItem(R.string.menu_blackbox_setting, R.drawable.selector_menu_icon_setting, false));
        menuItems.add(new MenuItem(R.string.menu_wifi_setting, R.drawable.selector_menu_icon_wifi, false));
        // IB01-specific firmware label; like the firmware entries in the other menus, it is
        // alwaysOn.
        menuItems.add(new MenuItem(R.string.menu_firmware_ib01, R.drawable.selector_menu_icon_setting, true));
        menuItems.add(new MenuItem(R.string.menu_label_info));
        // App info stays alwaysOn, as do downloads and firmware.
        menuItems.add(new MenuItem(R.string.menu_app_info, R.drawable.selector_menu_icon_appinfo, true));
        menuItems.add(new MenuItem(R.string.menu_blackbox_info, R.drawable.selector_menu_icon_bb, false));
        menuItems.add(new MenuItem(R.string.menu_gps_info, R.drawable.selector_menu_icon_gps, false));
    }
}

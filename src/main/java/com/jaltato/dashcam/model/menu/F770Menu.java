/*
 * Reuses the F750 menu but replaces the parking motion entry with parking video, keeping the same
 * icon and alwaysOn false.
 */
package com.jaltato.dashcam.model.menu;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.amba.protocol.Enums;
import com.jaltato.dashcam.util.Logger;

public class F770Menu extends F750Menu {

    /**
     * Index of parking motion in F750Menu's list: header 0, drive rec 1, drive event 2, parking
     * motion 3.
     */
    final static int REPLACE_MENU_INDEX = 3;
    public F770Menu(){
        super();
        ambaModel = Enums.AmbaModel.F770;
        // If the slot holds anything else, nothing is replaced; the inherited list is kept and an
        // error is logged.
        if(menuItems.get(REPLACE_MENU_INDEX).labelResId == R.string.menu_parking_motion) {
            menuItems.set(REPLACE_MENU_INDEX,
                    new MenuItem(R.string.menu_parking_video, R.drawable.selector_menu_icon_p_motion, false));
        }else{
            Logger.e("F770Menu", "Check this. Menu Item is not parking_motion with index 3" );
        }
    }
}

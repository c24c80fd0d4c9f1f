/*
 * Drives the system settings screen and the camera clock sync for several models. Some tests set
 * options on the Host's camera before settings(): its languages, gpsFix or clockOffset. Each then
 * edits rows, saves with back and compares setup.cfg through card() and the reopened screen. One
 * test redraws the security LED dialog's first row. The last test opens the live view to read the
 * camera's time after a sync.
 */
package com.jaltato.dashcam.fragment.tiger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.jaltato.dashcam.Host;
import com.jaltato.dashcam.R;
import com.jaltato.dashcam.activity.LiveviewActivity;
import com.jaltato.dashcam.adapter.SecurityLedListAdapter;
import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.amba.core.AmbaSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

/** System settings and the camera clock sync, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SystemSettingsTest extends SettingsScreens {

    @Test
    public void systemSettingsAreSavedOnBackAndShownAgain() throws Exception {
        host = new Host("F770");
        settings();
        open(R.string.pref_name_system_setting);
        // On F770 these four rows are all hidden on the system screen.
        for (int row : new int[] {R.id.setting_lcd_brightness, R.id.setting_lcd_auto_off, R.id.setting_sync_time,
                R.id.setting_safedrive_guide}) {
            assertEquals(View.GONE, view(row).getVisibility());
        }

        choose(R.id.setting_device_language, str(R.string.common_spanish));   // 5th in the camera's list
        step(R.id.setting_device_volume, R.id.btn_minus);                      // 2 -> 1
        choose(R.id.setting_security_led, arr(R.array.common_security_led_array)[2]);  // mode 3
        view(R.id.setting_time_zone).performClick();
        Dialog zone = ShadowDialog.getLatestDialog();
        ((NumberPicker) zone.findViewById(R.id.hour)).setValue(9);             // + 00:00 -> + 09:00
        zone.findViewById(R.id.popup_btn_2).performClick();
        view(R.id.setting_daylight_saving_time).performClick();
        choose(R.id.setting_speed_unit, arr(R.array.common_speed_unit_array)[1]);  // mph
        view(R.id.setting_speed_stamp).performClick();                         // off
        back();

        AmbaSetting s = card();
        // Spanish, fifth in the camera's list, is stored as index 4 because the stored index
        // counts from zero.
        assertEquals(4, s.get_cur_language());
        assertEquals(1, s.get_audio_ment_volume());
        // Entry 2 of the LED array is stored as mode 3, one above the index. Entry 3 in the IB01
        // test stores 4.
        assertEquals(3, s.get_security_led_mode());
        // The offset is stored in minutes, so 9 hours is 9 × 60 = 540.
        assertEquals(9 * 60, s.get_gmt_offset());
        assertEquals(1, s.get_daylight_offset());
        // Entry 1 of the speed unit array is stored as 1.
        assertEquals(1, s.get_speed_unit_format());
        assertEquals(0, s.get_speed_stamp());

        open(R.string.pref_name_system_setting);
        assertEquals(str(R.string.common_spanish), sub(R.id.setting_device_language));
        assertEquals(1, progress(R.id.setting_device_volume));
        assertEquals(arr(R.array.common_security_led_array)[2], sub(R.id.setting_security_led));
        assertEquals("+ 09:00", sub(R.id.setting_time_zone));
        assertTrue(checked(R.id.setting_daylight_saving_time));
        assertEquals(arr(R.array.common_speed_unit_array)[1], sub(R.id.setting_speed_unit));
        assertFalse(checked(R.id.setting_speed_stamp));
    }

    @Test
    public void securityLedDialogKeepsTheCheckedModeBlinkingWhenItsRowIsDrawnAgain() throws Exception {
        host = new Host("F770");
        settings();
        open(R.string.pref_name_system_setting);
        view(R.id.setting_security_led).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lv_popup_list);
        // The test keeps this item object and checks its drawable after each redraw.
        SecurityLedListAdapter.SecurityLedItem mode1 = (SecurityLedListAdapter.SecurityLedItem) list.getAdapter().getItem(0);
        assertTrue(mode1.isChecked);  // the factory mode
        for (int i = 0; i < 2; i++) {  // drawn again, as on a scroll or a refresh
            // A null convertView makes the adapter build the row afresh on each pass.
            list.getAdapter().getView(0, null, list);
            assertTrue(mode1.animationDrawable.isRunning());
        }
    }

    @Test
    public void x350HasTheLcdRowsTwoLedChoicesAndTheDrivingGuide() throws Exception {
        host = new Host("X350");
        // With gpsFix set, the sync button is disabled and the time zone is editable. The sync
        // test below sets no gpsFix and sees the reverse.
        host.camera.gpsFix = "0,100,1.0";  // fixed: the time zone is editable, the clock sync is not
        settings();
        // X350 lists only the record and system rows.
        assertEquals(List.of(str(R.string.pref_name_record_setting), str(R.string.pref_name_system_setting)), rows());
        open(R.string.pref_name_system_setting);
        assertEquals(View.GONE, view(R.id.setting_speed_stamp).getVisibility());
        assertFalse(view(R.id.btn_setting_sync_time).isEnabled());
        assertTrue(view(R.id.setting_time_zone).isEnabled());

        step(R.id.setting_lcd_brightness, R.id.btn_plus);                      // normal -> bright
        choose(R.id.setting_lcd_auto_off, arr(R.array.common_lcd_auto_off_array)[2]);  // never
        view(R.id.setting_security_led).performClick();
        ListView leds = ShadowDialog.getLatestDialog().findViewById(R.id.lv_popup_list);
        // X350 offers only two LED entries, not the longer array used on F770.
        assertEquals(2, leds.getAdapter().getCount());                         // blink, off
        // Closing with popup_btn_1 picks nothing, so the choose below opens the dialog again.
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_btn_1).performClick();
        choose(R.id.setting_security_led, str(R.string.common_not_use));
        view(R.id.setting_safedrive_guide).performClick();                     // off
        back();

        AmbaSetting s = card();
        assertEquals(2, s.get_lcd_brightness());
        // Entry 2 of the auto-off array is stored as timer 0.
        assertEquals(0, s.get_lcd_off_timer());
        // The not-use choice is stored as LED mode 0.
        assertEquals(0, s.get_security_led_mode());
        assertEquals(0, s.get_enable_driving_guide());

        open(R.string.pref_name_system_setting);
        assertEquals(2, progress(R.id.setting_lcd_brightness));
        assertEquals(arr(R.array.common_lcd_auto_off_array)[2], sub(R.id.setting_lcd_auto_off));
        assertEquals(str(R.string.common_not_use), sub(R.id.setting_security_led));
        assertFalse(checked(R.id.setting_safedrive_guide));
    }

    @Test
    public void ib01DrivingGuideFollowsTheLanguage() throws Exception {
        host = new Host("IB01");
        // Only two languages are on the camera's list, so Korean is stored as index 1.
        host.camera.languages = new String[] {"en", "ko"};
        settings();
        open(R.string.pref_name_system_setting);
        for (int row : new int[] {R.id.setting_time_zone, R.id.setting_daylight_saving_time, R.id.setting_speed_unit,
                R.id.setting_speed_stamp, R.id.setting_sync_time}) {
            assertEquals(View.GONE, view(row).getVisibility());
        }
        // With English, the guide row is disabled and unchecked. Choosing Korean enables and
        // checks it, and the save stores guide 1.
        assertFalse(view(R.id.setting_safedrive_guide).isEnabled());           // English: no guide
        assertFalse(checked(R.id.setting_safedrive_guide));

        choose(R.id.setting_security_led, arr(R.array.common_security_led_array)[3]);  // always on
        choose(R.id.setting_device_language, str(R.string.common_korean));
        assertTrue(view(R.id.setting_safedrive_guide).isEnabled());
        assertTrue(checked(R.id.setting_safedrive_guide));
        back();

        AmbaSetting s = card();
        assertEquals(1, s.get_cur_language());
        assertEquals(1, s.get_enable_driving_guide());
        assertEquals(4, s.get_security_led_mode());

        open(R.string.pref_name_system_setting);
        assertEquals(str(R.string.common_korean), sub(R.id.setting_device_language));
        assertTrue(view(R.id.setting_safedrive_guide).isEnabled());
        assertTrue(checked(R.id.setting_safedrive_guide));
        assertEquals(arr(R.array.common_security_led_array)[3], sub(R.id.setting_security_led));
    }

    @Test
    public void syncSetsTheCameraClockToThePhoneTime() throws Exception {
        host = new Host("X350");
        // The negative offset puts the camera's clock three hours behind the phone's.
        host.camera.clockOffset = -3 * 3600_000L;  // the camera runs three hours behind; no GPS fix
        settings();
        open(R.string.pref_name_system_setting);
        assertTrue(view(R.id.btn_setting_sync_time).isEnabled());
        assertFalse(view(R.id.setting_time_zone).isEnabled());

        view(R.id.btn_setting_sync_time).performClick();
        // Waiting for a ready connection means the sync request has finished before the live view
        // is opened.
        host.assertWaitFor("the sync", () -> AmbaConnection.getInstance().isReady());

        main.findViewById(R.id.menu_id_live_view).performClick();
        host.assertWaitFor("the live view", () -> host.top() instanceof LiveviewActivity);
        TextView date = host.top().findViewById(R.id.tv_live_date);
        TextView time = host.top().findViewById(R.id.tv_live_time);
        // The date and time fields stay empty until the camera's status arrives.
        host.assertWaitFor("the camera's time in the live status", () -> time.getText().length() > 0);
        LocalDateTime camera = LocalDateTime.parse(date.getText() + " " + time.getText(),
                DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"));
        // Before the sync the clocks differ by 3 × 3600 = 10800 seconds, so a gap under 10 seconds
        // shows that the sync took effect.
        assertTrue("camera time " + camera, Duration.between(camera, LocalDateTime.now()).abs().getSeconds() < 10);
    }
}

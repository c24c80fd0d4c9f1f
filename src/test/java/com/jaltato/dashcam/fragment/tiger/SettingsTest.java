/*
 * Runs the settings screens end to end for several camera models. Each test builds a Host for one
 * model, opens the settings list through the inherited helpers, edits rows on a sub-screen and
 * goes back to save. It then reads setup.cfg from the Host's card through card() and reopens the
 * screen to see the saved values shown again. The model decides which list rows and which controls
 * appear. One test blocks the camera's write of the upload, and one restores the factory file
 * through the refresh button.
 */
package com.jaltato.dashcam.fragment.tiger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.jaltato.dashcam.Host;
import com.jaltato.dashcam.R;
import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.amba.core.AmbaSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Camera, recording and parking, safe-driving settings and their reset, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends SettingsScreens {

    @Test
    public void cameraSettingsAreSavedOnBackAndShownAgain() throws Exception {
        host = new Host("F770");
        settings();
        // F770 shows four rows in this order. The IB01 and XW10 tests below see shorter lists.
        assertEquals(List.of(str(R.string.pref_name_camera_setting), str(R.string.pref_name_record_setting),
                str(R.string.pref_name_safedrive_setting), str(R.string.pref_name_system_setting)), rows());

        open(R.string.pref_name_camera_setting);
        // This row is hidden for F770, while the IB01 test sees it on the same screen.
        assertEquals(View.GONE, view(R.id.setting_drive_sensitivity).getVisibility());
        choose(R.id.setting_fr_res, str(R.string.common_hd));      // front HD moves the rear down to HD
        step(R.id.setting_fr_bright, R.id.btn_plus);               // normal -> bright
        view(R.id.setting_wide_dr).performClick();                 // WDR off
        back();

        // card() re-reads setup.cfg from disk, so these checks see what the save wrote, not what
        // the screen holds.
        AmbaSetting s = card();
        // Only the front was set to HD, yet both resolutions read 2, so the rear followed the
        // front.
        assertEquals(2, s.get_front_resolution());
        assertEquals(2, s.get_rear_resolution());
        assertEquals(2, s.get_front_brightness());
        assertEquals(0, s.get_wdr());

        open(R.string.pref_name_camera_setting);
        // Selector rows show the label of the chosen entry, not the stored number.
        assertEquals(str(R.string.common_hd), sub(R.id.setting_fr_res));
        assertEquals(str(R.string.common_hd), sub(R.id.setting_rr_res));
        // Progress 2 equals the stored brightness 2 on this row, but the scales differ on other
        // rows: IB01's drive sensitivity stores 2 and shows 1.
        assertEquals(2, progress(R.id.setting_fr_bright));
        assertFalse(checked(R.id.setting_wide_dr));
    }

    @Test
    public void aSettingTheCameraFailsToStoreShowsTheFailureAndKeepsTheEdit() throws Exception {
        host = new Host("F770");
        // The path already exists as a directory, so the uploaded file cannot be created there.
        new File(host.card, ".fuse_a/__tmp_setup.cfg").mkdirs();  // the camera cannot write the uploaded copy
        settings();
        open(R.string.pref_name_camera_setting);
        view(R.id.setting_wide_dr).performClick();                 // WDR off
        // The button is clicked directly instead of through back(), because back() waits for the
        // settings list, which a failed save does not return to.
        main.findViewById(R.id.btn_titlebar_left).performClick();  // back, which saves

        // The wait needs both the failure toast and a ready connection, so card() reads the file
        // only after the attempt has ended.
        host.assertWaitFor("the failure", () -> str(R.string.msg_request_failed).equals(ShadowToast.getTextOfLatestToast())
                && AmbaConnection.getInstance().isReady());
        // The card keeps the factory WDR value 1, while the screen still shows the unchecked box.
        assertEquals(1, card().get_wdr());
        assertFalse(checked(R.id.setting_wide_dr));                // still on the screen with the edit
    }

    @Test
    public void ib01CameraScreenSavesTheDriveSensitivity() throws Exception {
        host = new Host("IB01");
        settings();
        // IB01 lists only the camera and system rows.
        assertEquals(List.of(str(R.string.pref_name_camera_setting), str(R.string.pref_name_system_setting)), rows());

        open(R.string.pref_name_camera_setting);
        assertEquals(View.VISIBLE, view(R.id.setting_drive_sensitivity).getVisibility());
        step(R.id.setting_drive_sensitivity, R.id.btn_minus);      // normal (3) -> insensitive (2)
        back();

        assertEquals(2, card().get_acceleration_sensor());
        open(R.string.pref_name_camera_setting);
        // Stored 2 shows as progress 1: on this row, progress runs one below the stored value.
        assertEquals(1, progress(R.id.setting_drive_sensitivity));
    }

    @Test
    public void f770ParkingModeSelectorWarnsAndSaves() throws Exception {
        host = new Host("F770");
        settings();
        open(R.string.pref_name_record_setting);
        // F770 uses the parking selector in place of the parking and motion check boxes. XW10
        // below shows the reverse.
        assertEquals(View.GONE, view(R.id.setting_use_parkingmode).getVisibility());
        assertEquals(View.GONE, view(R.id.setting_use_motion_detection).getVisibility());
        assertEquals(View.GONE, view(R.id.setting_fr_bright).getVisibility());
        // The factory parking mode shows as motion detection.
        assertEquals(str(R.string.common_use_motion_detection), sub(R.id.setting_use_parkingmode_selector));

        choose(R.id.setting_use_parkingmode_selector, str(R.string.time_lapse));
        // Cancelling the warning undoes the choice, so the selector shows motion detection again.
        answer(R.string.parking_mode_warning_time_lapse, R.id.popup_btn_1);    // cancel: back to motion detection
        assertEquals(str(R.string.common_use_motion_detection), sub(R.id.setting_use_parkingmode_selector));
        choose(R.id.setting_use_parkingmode_selector, str(R.string.time_lapse));
        answer(R.string.parking_mode_warning_time_lapse, R.id.popup_btn_2);
        // Time lapse disables the motion sensitivity row, and the reopened screen keeps it
        // disabled.
        assertFalse(view(R.id.setting_motion_detect_sensitivity).isEnabled());
        step(R.id.setting_parking_shock_sensitivity, R.id.btn_plus);           // 3 -> 4
        view(R.id.setting_use_night_vision).performClick();
        choose(R.id.setting_rec_stop_timer, String.format(str(R.string.format_n_hour), 48));
        step(R.id.setting_rec_stop_voltage_12, R.id.btn_plus);                 // 12 V -> 12.1 V
        back();

        AmbaSetting s = card();
        // Time lapse is stored as parking mode 2.
        assertEquals(2, s.get_parking_mode_set());
        assertEquals(4, s.get_parking_acceleration_sensor());
        assertEquals(1, s.get_parking_night_vision());
        // The timer stores the hour count itself, 48.
        assertEquals(48, s.get_parking_time_limit());
        // One plus step on the 12 V stop voltage stores 5, and the reopened row shows progress 5.
        assertEquals(5, s.get_battery_12v_R_off());

        open(R.string.pref_name_record_setting);
        assertEquals(str(R.string.time_lapse), sub(R.id.setting_use_parkingmode_selector));
        assertTrue(checked(R.id.setting_use_night_vision));
        assertEquals(String.format(str(R.string.format_n_hour), 48), sub(R.id.setting_rec_stop_timer));
        assertEquals(5, progress(R.id.setting_rec_stop_voltage_12));
        assertFalse(view(R.id.setting_motion_detect_sensitivity).isEnabled());
    }

    @Test
    public void xw10ParkingCheckBoxMotionAndFrontBrightnessAreSaved() throws Exception {
        host = new Host("XW10");
        settings();
        // XW10 has no camera or safe-driving rows.
        assertEquals(List.of(str(R.string.pref_name_record_setting), str(R.string.pref_name_system_setting)), rows());
        open(R.string.pref_name_record_setting);
        assertEquals(View.GONE, view(R.id.setting_use_parkingmode_selector).getVisibility());
        assertEquals(View.GONE, view(R.id.setting_use_night_vision).getVisibility());
        // Parking mode is on in the factory file, so the click below turns it off.
        assertTrue(checked(R.id.setting_use_parkingmode));

        step(R.id.setting_drive_sensitivity, R.id.btn_plus);                   // impact 3 -> 4
        step(R.id.setting_fr_bright, R.id.btn_minus);                          // normal -> dark
        step(R.id.setting_motion_detect_sensitivity, R.id.btn_plus);           // normal (3) -> sensitive (5)
        step(R.id.setting_rec_stop_voltage_24, R.id.btn_minus);                // 24 V -> 23.8 V
        view(R.id.setting_use_parkingmode).performClick();                     // parking mode off
        // Switching parking mode off disables the dependent rows at once, before anything is
        // saved.
        assertFalse(view(R.id.setting_parking_shock_sensitivity).isEnabled());
        assertFalse(view(R.id.setting_rec_stop_voltage_24).isEnabled());
        back();

        AmbaSetting s = card();
        assertEquals(4, s.get_acceleration_sensor());
        assertEquals(0, s.get_front_brightness());
        assertEquals(5, s.get_parking_motion_sensitivity());
        assertEquals(3, s.get_battery_24v_R_off());
        // Off is stored as parking mode 0, next to 2 for time lapse in the F770 test.
        assertEquals(0, s.get_parking_mode_set());

        open(R.string.pref_name_record_setting);
        assertFalse(checked(R.id.setting_use_parkingmode));
        assertFalse(view(R.id.setting_motion_detect_sensitivity).isEnabled());
        assertEquals(0, progress(R.id.setting_fr_bright));
        // Motion sensitivity stored as 5 shows as progress 2 on this row, and the stop voltage
        // stored as 3 shows progress 3.
        assertEquals(2, progress(R.id.setting_motion_detect_sensitivity));
        assertEquals(3, progress(R.id.setting_rec_stop_voltage_24));
    }

    @Test
    public void f770SafeDrivingWithDualLdwsIsSaved() throws Exception {
        host = new Host("F770");
        settings();
        open(R.string.pref_name_safedrive_setting);
        // F770 hides the single lane row and uses separate left and right rows.
        assertEquals(View.GONE, view(R.id.setting_lane_departure_sensitivity).getVisibility());

        view(R.id.setting_safedrive_guide).performClick();                    // guide off
        choose(R.id.setting_vehicle_type, arr(R.array.common_vehicle_type)[2]);  // truck
        step(R.id.setting_lane_departure_sensitivity_left, R.id.btn_plus);     // normal -> sensitive
        choose(R.id.setting_lane_departure_speed, arr(R.array.common_lane_departure_speed_array_kph)[3]);
        step(R.id.setting_forward_collision_sensitivity, R.id.btn_minus);      // normal -> insensitive
        back();

        AmbaSetting s = card();
        assertEquals(0, s.get_enable_driving_guide());
        // Entry 2 of the vehicle type array is stored as 2.
        assertEquals(2, s.get_adas_car_high());
        assertEquals(2, s.get_ldws_left_depart_Sensitivity());
        // Only the left row was stepped, so the right side keeps 1: the two sides are stored
        // apart.
        assertEquals(1, s.get_ldws_righ_depart_Sensitivity());
        // Entry 3 of the speed array is stored as 3.
        assertEquals(3, s.get_ldws_depart_speed());
        assertEquals(0, s.get_fcws_frontal_sensitivity());

        open(R.string.pref_name_safedrive_setting);
        assertFalse(checked(R.id.setting_safedrive_guide));
        assertEquals(arr(R.array.common_vehicle_type)[2], sub(R.id.setting_vehicle_type));
        assertEquals(2, progress(R.id.setting_lane_departure_sensitivity_left));
        assertEquals(arr(R.array.common_lane_departure_speed_array_kph)[3], sub(R.id.setting_lane_departure_speed));
        assertEquals(0, progress(R.id.setting_forward_collision_sensitivity));
    }

    @Test
    public void f750SingleLdwsAndTheSwitchesAreSaved() throws Exception {
        host = new Host("F750");
        settings();
        open(R.string.pref_name_safedrive_setting);
        // F750 shows only the single lane sensitivity row.
        assertEquals(View.GONE, view(R.id.setting_lane_departure_sensitivity_left).getVisibility());
        assertEquals(View.GONE, view(R.id.setting_lane_departure_sensitivity_right).getVisibility());

        step(R.id.setting_lane_departure_sensitivity, R.id.btn_minus);         // normal -> insensitive
        view(R.id.setting_lane_departure_notification).performClick();        // LDWS off
        view(R.id.setting_forward_collision_notification).performClick();      // FCWS off
        // Turning a warning off disables its sensitivity row. For lane departure it disables the
        // speed row too.
        assertFalse(view(R.id.setting_lane_departure_sensitivity).isEnabled());
        assertFalse(view(R.id.setting_lane_departure_speed).isEnabled());
        assertFalse(view(R.id.setting_forward_collision_sensitivity).isEnabled());
        back();

        AmbaSetting s = card();
        assertEquals(0, s.get_ldws_depart_Sensitivity());
        assertEquals(0, s.get_ldws_onoff());
        assertEquals(0, s.get_fcws_onoff());

        open(R.string.pref_name_safedrive_setting);
        assertFalse(checked(R.id.setting_lane_departure_notification));
        assertFalse(checked(R.id.setting_forward_collision_notification));
        assertEquals(0, progress(R.id.setting_lane_departure_sensitivity));
        // The speed row stays disabled after reopening because lane departure is stored off.
        assertFalse(view(R.id.setting_lane_departure_speed).isEnabled());
    }

    @Test
    public void resetBringsTheFactorySettingBack() throws Exception {
        host = new Host("F770");
        // The factory bytes are kept before changing anything, so the file can be compared byte
        // for byte after the reset.
        byte[] factory = Files.readAllBytes(setupCfg().toPath());
        AmbaSetting changed = card();
        changed.set_front_resolution(2);
        changed.set_wdr(0);
        // The changed file is written before settings(), so the app reads the altered values when
        // it launches.
        Files.write(setupCfg().toPath(), changed.getBytes());
        settings();

        main.findViewById(R.id.btn_titlebar_right2).performClick();           // the refresh button
        answer(R.string.msg_config_reset_confirm, R.id.popup_btn_2);
        // The completion message appears only after the reset has run, so the test waits for it
        // instead of answering at once.
        host.assertWaitFor("the reset message", () -> message().equals(str(R.string.msg_reset_completed)));
        answer(R.string.msg_reset_completed, R.id.popup_btn_1);

        // The whole file must equal the factory bytes, not just the two fields that were changed.
        assertArrayEquals(factory, Files.readAllBytes(setupCfg().toPath()));
        open(R.string.pref_name_camera_setting);
        assertEquals(str(R.string.common_fhd), sub(R.id.setting_fr_res));
        assertTrue(checked(R.id.setting_wide_dr));
    }
}

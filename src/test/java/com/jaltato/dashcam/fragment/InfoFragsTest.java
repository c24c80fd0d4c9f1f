/*
 * Tests of the information screens opened from the side menu: the GPS status screen, which polls
 * the camera for a fix and can reset it, the camera info screen for different models, and the app
 * info screen while offline. Each test builds a Host for one camera model, launches the main
 * activity, opens a screen through the menu, and reads either plain text views or the right-hand
 * value of a labelled list row. The camera side is changed while a screen is open, through
 * host.camera or files on host.card, and the screen must follow. tearDown stops the host, so every
 * test has to assign host before anything can fail.
 */
package com.jaltato.dashcam.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.jaltato.dashcam.Host;
import com.jaltato.dashcam.R;
import com.jaltato.dashcam.activity.MainActivity;
import com.jaltato.dashcam.activity.PermissionActivity;
import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.amba.core.AmbaSetting;
import com.jaltato.dashcam.amba.protocol.Enums.AmbaConnectionState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class InfoFragsTest {
    private Host host;
    private MainActivity main;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void gpsScreenPollsTheFixAndResetSendsTheGpsBackToSearching() throws Exception {
        host = new Host("F770");
        main = (MainActivity) host.launch();
        open(R.string.menu_gps_info, GpsInfoFrag.class);
        Button reset = main.findViewById(R.id.btn_gps_init);
        // Before the camera reports a fix, the screen shows connecting and the reset button stays
        // disabled.
        host.assertWaitFor("no fix", () -> main.getString(R.string.gps_connecting).equals(text(R.id.pref_conn_state)));
        assertFalse(reset.isEnabled());

        // The three fields become speed, altitude and HDOP in that order: 63 is shown as 63 km/h,
        // 120 as the altitude, and 0.9 as the HDOP.
        host.camera.gpsFix = "63,120,0.9";  // the satellites come in while the screen is open
        host.assertWaitFor("the fix", () -> main.getString(R.string.gps_connected).equals(text(R.id.pref_conn_state)));
        assertEquals(main.getString(R.string.gps_signal_strong), text(R.id.pref_sen_strength));
        // The GPS time has the form yyyy/MM/dd HH:mm:ss, checked by pattern because its value
        // depends on the clock.
        assertTrue(text(R.id.pref_gps_time).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("63 km/h", text(R.id.pref_gps_speed));
        assertEquals("120", text(R.id.pref_gps_altitude));
        assertEquals("0.9", text(R.id.pref_gps_hdop));
        assertTrue(reset.isEnabled());

        // Reset sends the camera back to searching, so the screen drops to connecting, the speed
        // reads undefined and reset is disabled again.
        reset.performClick();
        host.assertWaitFor("searching after the reset", () -> main.getString(R.string.gps_connecting).equals(text(R.id.pref_conn_state)));
        assertEquals(main.getString(R.string.undefined), text(R.id.pref_gps_speed));
        assertFalse(reset.isEnabled());
    }

    @Test
    public void gpsScreenPollsOnceASecondAfterTheUserLeavesAndComesBack() throws Exception {
        host = new Host("F770");
        main = (MainActivity) host.launch();
        open(R.string.menu_gps_info, GpsInfoFrag.class);
        // Each pass covers the GPS screen and then uncovers it, so it pauses and resumes three
        // times in a row.
        for (int i = 0; i < 3; i++) {  // another screen comes over it and goes (this one needs no permission)
            host.start(new Intent(main, PermissionActivity.class));
            host.assertWaitFor("the GPS screen again", () -> host.top() == main && main.getFragmentManager().findFragmentById(R.id.frag_main).isResumed());
        }
        int before = host.camera.received.size();
        host.run(3000);
        // Only messages with id 2050 are counted as polls, among those the camera received in the
        // 3 s that were run.
        long polls = host.camera.received.subList(before, host.camera.received.size()).stream().filter(id -> id == 2050).count();
        // At one poll a second, 3 s give about three, and the range allows one either way; a count
        // above four means polling runs more often than once a second after the resumes.
        assertTrue(polls + " polls in 3 s", polls >= 2 && polls <= 4);
    }

    @Test
    public void cameraInfoShowsWhatTheCameraReports() throws Exception {
        host = new Host("X350");
        try (RandomAccessFile used = new RandomAccessFile(new File(host.card, "cont_rec/used.bin"), "rw")) {
            // Setting the length creates a sparse file, so the card counts 1 GB as used without
            // writing it.
            used.setLength(1L << 30);  // 1 GB on the card, sparse on the host
        }
        main = (MainActivity) host.launch();
        open(R.string.menu_blackbox_info, BlackboxInfoFrag.class);
        // The space row is awaited until it holds a slash, because the free and total values
        // arrive after the screen first draws.
        host.assertWaitFor("the card's space", () -> row(R.string.common_memorycard_size) != null
                && row(R.string.common_memorycard_size).contains("/"));
        assertEquals("X350", row(R.string.common_product_name));
        assertEquals("1.00.01", row(R.string.common_firmware_version));
        assertEquals("1.00.02.03", row(R.string.common_safedrive_version));
        assertEquals("3", row(R.string.common_micom_version));
        assertEquals("1", row(R.string.common_local_id));
        // The row reads like free/totalGB; commas are made points so locales with a decimal comma
        // still parse.
        String[] space = row(R.string.common_memorycard_size).replace(',', '.').replace("GB", "").split("/");
        double free = Double.parseDouble(space[0]), total = Double.parseDouble(space[1]);
        assertEquals(host.card.getUsableSpace() / 1024.0 / 1024 / 1024, free, 0.2);
        // Total minus free must come to about the 1 GB file, within 0.15 GB.
        assertEquals(1.0, total - free, 0.15);
    }

    @Test
    public void ib01CameraInfoShowsAShorterVersionWholeAndNoMicomRow() throws Exception {
        host = new Host("IB01");
        File cfg = new File(host.card, "SETTING/setup.cfg");
        AmbaSetting setting = new AmbaSetting(Files.readAllBytes(cfg.toPath()));
        // The version is rewritten in the card's setup file before launch, so the screen shows
        // what the camera reports, not a built-in value.
        setting.set_version("1.1");  // over the factory 1.00.01
        Files.write(cfg.toPath(), setting.getBytes());
        main = (MainActivity) host.launch();
        open(R.string.menu_blackbox_info, BlackboxInfoFrag.class);
        assertEquals("IB01", row(R.string.common_product_name));
        assertEquals("1.1", row(R.string.common_firmware_version));
        assertEquals("1.00.02.03", row(R.string.common_safedrive_version));
        // This model has no micom row, so row finds no label and returns null.
        assertNull(row(R.string.common_micom_version));
    }

    @Test
    public void appInfoShowsThePackageVersionOffline() throws Exception {
        host = new Host("F770");
        main = (MainActivity) host.launch();
        ((Switch) main.findViewById(R.id.sw_connection)).setChecked(false);
        // The switch is set directly, and the test waits for the connection state to settle before
        // opening the screen.
        host.assertWaitFor("offline", () -> AmbaConnection.getInstance().getConnectionState() == AmbaConnectionState.NotConnected);
        open(R.string.menu_app_info, AppInfoFrag.class);
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        // The app info row comes from the package manager, not from the camera, so it is shown
        // while offline.
        assertEquals("2.4.2", version);
        assertEquals(version, row(R.string.common_current_version));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The right-hand text of the list row labelled label, as the screen shows it; null without that row. */
    private String row(int label) {
        // Each row is built from the adapter instead of read from the list's children, so rows not
        // yet laid out on screen are still found.
        ListView list = main.findViewById(R.id.lv_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (main.getString(label).equals(((TextView) row.findViewById(R.id.pref_main_text)).getText().toString())) {
                return ((TextView) row.findViewById(R.id.pref_sub_right_text)).getText().toString();
            }
        }
        // A null result tells apart a missing row from one whose value is empty.
        return null;
    }

    /** Taps the side menu's row labelled label, as a user would, and waits for its screen. */
    private void open(int label, Class<?> screen) {
        host.menu(label);
        // The new fragment in frag_main is awaited, and then 500 ms more are run before the caller
        // reads the screen.
        host.assertWaitFor("the screen " + screen.getSimpleName(),
                () -> screen.isInstance(main.getFragmentManager().findFragmentById(R.id.frag_main)));
        host.run(500);
    }
}

package com.jaltato.dashcam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltato.dashcam.Host;
import com.jaltato.dashcam.R;
import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.amba.protocol.Enums.AmbaConnectionState;
import com.jaltato.dashcam.fragment.DownloadsFrag;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private Host host;

    @After
    public void tearDown() {
        // stop waits until the connection is NotConnected again, so the next test's connect() is
        // not refused by a session left over from this one.
        host.stop();
    }

    @Test
    public void launcherConnectsAndMainShowsTheDriveRecordings() throws Exception {
        host = new Host("F770");
        File dir = new File(host.card, "cont_rec");
        dir.mkdirs();
        Files.write(new File(dir, "REC_2026_12_01_10_00_00_F.MP4").toPath(), new byte[100]);
        Files.write(new File(dir, "REC_2026_12_02_10_00_00_F.MP4").toPath(), new byte[100]);

        // launch returns only once the state is Connected and the launcher has left the top. The
        // cast assumes it handed over to MainActivity.
        MainActivity main = (MainActivity) host.launch();
        ListView list = main.findViewById(R.id.lv_rec_list);
        // two date headers, each over its recording
        host.assertWaitFor("the card's two recordings", () -> list.getAdapter().getCount() == 4);
    }

    @Test
    public void connectsWhenEveryReplyArrivesInSeveralReads() throws Exception {
        host = new Host("F770");
        host.camera.segment = 16;  // a link with small segments: each reply comes in pieces
        host.launch();
        // launch already throws if no connection comes within 20 s. This line states the result
        // the test is about.
        assertEquals(AmbaConnectionState.Connected, AmbaConnection.getInstance().getConnectionState());
    }

    @Test
    public void missingPermissionsOpenThePermissionScreenAndGrantingThemConnects() throws Exception {
        host = new Host("F770");
        String[] all = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // Host granted these four permissions in its constructor. Denying them again makes the
        // launcher go to PermissionActivity instead of connecting.
        shadowOf(host.app).denyPermissions(all);

        launchLauncher();
        host.assertWaitFor("the permission screen", () -> host.top() instanceof PermissionActivity);
        host.run(2500);
        assertTrue("no connection before the grant", host.camera.received.isEmpty());

        // Next brings up the system prompt; the user allows everything and the answer comes back
        PermissionActivity screen = (PermissionActivity) host.top();
        screen.findViewById(R.id.permission_next).performClick();
        // Robolectric shows no system prompt. The test plays the system's part: it grants what the
        // screen asked for, then delivers the answer with the same request code and a GRANTED
        // result for each permission.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        shadowOf(host.app).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

        host.assertWaitFor("connected main screen", () -> host.top() instanceof MainActivity
                && AmbaConnection.getInstance().getConnectionState() == AmbaConnectionState.Connected);
    }

    @Test
    public void withWifiOffTheLauncherSaysSo() throws Exception {
        host = new Host("F770");
        ((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        launchLauncher();
        String expected = host.app.getString(R.string.msg_wifi_off);
        host.assertWaitFor("the Wi-Fi-off dialog", () -> expected.equals(dialogText()));
    }

    @Test
    public void onAnotherWifiTheLauncherSaysSoAndCancelGoesOnOffline() throws Exception {
        host = new Host("F770");
        // Only the SSID changes. The address and the loopback gateway stay as joinWifi set them,
        // so the launcher has to tell the networks apart by name alone.
        host.joinWifi("HOME_NET");
        launchLauncher();
        String expected = host.app.getString(R.string.msg_wifi_no_connection_to_blackbox);
        host.assertWaitFor("the no-dashcam dialog", () -> expected.equals(dialogText()));

        ShadowDialog.getLatestDialog().findViewById(R.id.popup_btn_1).performClick(); // Cancel
        host.assertWaitFor("main screen offline on Downloads", () -> host.top() instanceof MainActivity
                && host.top().getFragmentManager().findFragmentById(R.id.frag_main) instanceof DownloadsFrag);
        assertEquals(AmbaConnectionState.NotConnected, AmbaConnection.getInstance().getConnectionState());
        assertTrue(host.camera.received.isEmpty());
    }

    /**
     * Uses start rather than launch. launch would wait 20 s for a connection that these tests
     * never get, then fail.
     */
    private void launchLauncher() {
        host.start(new Intent(host.app, LauncherActivity.class));
    }

    /**
     * Returns null when there is no dialog, when the latest one is hidden, or when it has no main
     * text. assertWaitFor then keeps polling.
     */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            return null;
        }
        TextView t = d.findViewById(R.id.tv_main_text);
        return t == null ? null : t.getText().toString();
    }
}

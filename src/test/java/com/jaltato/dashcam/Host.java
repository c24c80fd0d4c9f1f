package com.jaltato.dashcam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltato.dashcam.activity.LauncherActivity;
import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.amba.protocol.Enums;
import com.jaltato.dashcam.data.PrefListItem;
import com.jaltato.dashcam.model.menu.MenuSet;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.CameraStandIn;

/**
 * The host's part around the app under Robolectric: a Wi-Fi joined to the camera stand-in on
 * loopback, granted permissions, the network the app requests, the activity stack, and the main
 * looper run in step with real time.
 */
public class Host {
    public static final String SSID = "DASHCAM_TEST";

    public final Application app = RuntimeEnvironment.getApplication();
    public final File card;
    public final CameraStandIn camera;
    /** What the app asked the system to open in other apps' activities (not started here). */
    public final List<Intent> otherApps = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    public Host(String model) throws Exception {
        this(Files.createTempDirectory("card").toFile(), model);
    }

    public Host(File card, String model) throws Exception {
        this.card = card;
        camera = new CameraStandIn(card, model);
        camera.start();
        joinWifi(SSID);
        grantPermissions();
    }

    public void joinWifi(String ssid) throws Exception {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"));
        shadowOf(wm).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f; // 127.0.0.1, lowest byte first
        shadowOf(wm).setDhcpInfo(dhcp);
    }

    public void grantPermissions() {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    /** Launches the app from its manifest's launcher activity and runs until it is connected. */
    public Activity launch() {
        start(new Intent(app, LauncherActivity.class));
        assertWaitFor("connected", () -> AmbaConnection.getInstance().getConnectionState()
                == Enums.AmbaConnectionState.Connected && top().getClass() != LauncherActivity.class);
        run(1000);
        return top();
    }

    /** Taps the side menu's row with this label, as a user would, once the camera can take it. */
    public void menu(int label) {
        AmbaConnection c = AmbaConnection.getInstance();
        assertWaitFor("the camera ready", () -> c.getConnectionState() != Enums.AmbaConnectionState.Connected || c.isReady());
        ListView menu = top().findViewById(R.id.menu_listview);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuSet.MenuItem) menu.getAdapter().getItem(i)).labelResId == label) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, 0);
                return;
            }
        }
        throw new AssertionError("no menu row " + app.getString(label));
    }

    /** The position of the settings list's row with this label on the top screen. */
    public int prefRow(int label) {
        ListView lv = top().findViewById(R.id.lv_listview);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (app.getString(label).equals(((PrefListItem) lv.getAdapter().getItem(i)).mMainText)) return i;
        }
        throw new AssertionError("no row " + app.getString(label));
    }

    /** Taps the settings list's row with this label, which must be enabled. */
    public void clickPrefRow(int label) {
        ListView lv = top().findViewById(R.id.lv_listview);
        int i = prefRow(label);
        if (!lv.getAdapter().isEnabled(i)) {
            throw new AssertionError("row disabled: " + app.getString(label));
        }
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, 0);
        run(100);
    }

    /** The showing dialog whose main text is this, or null. */
    public static Dialog showing(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView main = d.findViewById(R.id.tv_main_text);
            if (d.isShowing() && main != null && text.equals(main.getText().toString())) {
                return d;
            }
        }
        return null;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper, the started activities and the network callbacks for ms of real time. */
    public void run(long ms) {
        waitFor(() -> false, ms);
    }

    public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public void assertWaitFor(String what, BooleanSupplier condition) {
        if (!waitFor(condition, 20000)) {
            throw new AssertionError("timed out waiting for " + what + "; top activity " + top());
        }
    }

    private void step() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        do {
            if (!main.isIdle()) {
                main.runOneTask();
            }
            activities();
        } while (!main.isIdle());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            cb.onAvailable(ShadowNetwork.newInstance(1));
        }
    }

    /** Starts what the app started and ends what it finished, as the system's activity stack would. */
    private void activities() {
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            if (next.getComponent().getPackageName().equals(app.getPackageName())) {
                start(next);
            } else {
                otherApps.add(next);
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                finish(stack.remove(i), i == stack.size());
            }
        }
    }

    /** Starts an activity as the system would; launch() does this for the launcher and waits for the connection. */
    @SuppressWarnings("unchecked")
    public void start(Intent intent) {
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            stack.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void finish(ActivityController<? extends Activity> done, boolean wasTop) {
        Activity finished = done.get();
        if (wasTop) {
            done.pause().stop();
        }
        done.destroy();
        Activity caller = top();
        if (wasTop && caller != null) {
            try {
                shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
            } catch (RuntimeException e) {
                // started without a request for a result
            }
            stack.get(stack.size() - 1).restart().resume();
        }
    }

    public void stop() {
        try {
            AmbaConnection.getInstance().disconnect();
            // until the app is NotConnected again, or the next test's connect() is refused
            waitFor(() -> AmbaConnection.getInstance().getConnectionState() == Enums.AmbaConnectionState.NotConnected, 10000);
            // End the activities, so none stays among the connection singleton's listeners.
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).pause().stop();
            }
            while (!stack.isEmpty()) {
                stack.remove(stack.size() - 1).destroy();
            }
        } finally {
            camera.stop();
        }
    }
}

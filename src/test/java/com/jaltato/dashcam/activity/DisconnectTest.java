package com.jaltato.dashcam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Switch;
import android.widget.TextView;

import com.jaltato.dashcam.Host;
import com.jaltato.dashcam.R;
import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.amba.protocol.Enums.AmbaConnectionState;
import com.jaltato.dashcam.fragment.DownloadsFrag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DisconnectTest {
    /** stop view finder, rtsp;off, reset view finder, app disconnect, stop session */
    private static final List<Integer> DISCONNECT_SEQUENCE = Arrays.asList(260, 2049, 259, 2053, 258);

    private Host host;
    /**
     * The MainActivity that launch returned. The helpers read its views, even in the test where it
     * ends up destroyed.
     */
    private MainActivity main;

    @Before
    public void connect() throws Exception {
        host = new Host("F770");
        main = (MainActivity) host.launch();
        // launch returns as soon as the state is Connected. Waiting for isReady also lets the
        // start-up list requests finish, so none lands in the received list after it is cleared.
        host.assertWaitFor("the recording list loaded", () -> AmbaConnection.getInstance().isReady());
        host.camera.received.clear();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void switchOffSendsTheDisconnectSequenceAndGoesOfflineToDownloads() {
        connectionSwitch().performClick();
        assertOfflineOnDownloads();
        assertEquals(DISCONNECT_SEQUENCE, host.camera.received);
    }

    @Test
    public void switchOnReconnectsAfterSwitchingOff() {
        connectionSwitch().performClick();
        // The second click only makes sense once the first has fully gone offline. Otherwise it
        // would act on a session that is still closing.
        host.assertWaitFor("offline", () -> state() == AmbaConnectionState.NotConnected);

        connectionSwitch().performClick();
        host.assertWaitFor("connected again", () -> state() == AmbaConnectionState.Connected);
        // The received list was cleared before switching off, so this command can only have come
        // from the reconnect.
        assertTrue("a new session", host.camera.received.contains(257));
        assertEquals(text(R.string.menu_label_wifi), connectionText());
        assertTrue(connectionSwitch().isChecked());
    }

    @Test
    public void backTwiceWithTheMenuOpenDisconnectsAndCloses() {
        // The side menu slides open by itself after launch. The first back press only shows the
        // press-again toast.
        host.assertWaitFor("the side menu open", main::isMenuOpen);
        main.onBackPressed();
        host.assertWaitFor("the press-again toast", () -> text(R.string.common_finish).equals(ShadowToast.getTextOfLatestToast()));
        main.onBackPressed();

        host.assertWaitFor("offline", () -> state() == AmbaConnectionState.NotConnected);
        assertEquals(DISCONNECT_SEQUENCE, host.camera.received);
        // Host's step finishes and destroys activities marked as finishing, so the second back
        // press ends MainActivity.
        assertTrue(main.isDestroyed());
    }

    /**
     * The deadline is System.currentTimeMillis() at the last exchange or UI event plus the timeout
     * minutes (2 on the recording list), checked on the command writer's tick (at most 5 s apart).
     * The connection classes are instrumented here, so their System.currentTimeMillis() is
     * Robolectric's clock, which the test keeps moving on to the deadline (a list layout counts as
     * a UI event and pushes it back).
     */
    @Test
    @Config(instrumentedPackages = "com.jaltato.dashcam.amba.core")
    public void idleTimeoutDisconnects() {
        // The test depends on the recording list's timeout of 2 minutes. The expected dialog text
        // is built from the same number.
        AmbaConnection conn = AmbaConnection.getInstance();
        assertEquals(2, conn.getTimeoutMinutes());
        host.assertWaitFor("the idle timeout", () -> {
            // Each poll moves the clock by however long is left to the deadline, and by 0 when the
            // deadline has passed. Step then adds its own 20 ms. For example, 120000 ms left means
            // one jump to the deadline, and the writer's tick within 5 s of real time then notices
            // it.
            ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, conn.getMillisToDisconnect())));
            return state() == AmbaConnectionState.NotConnected;
        });

        assertOfflineOnDownloads();
        // The auto-shutdown message is formatted with the 2 minutes of the timeout.
        assertEquals(String.format(text(R.string.format_auto_shutdown), 2), dialogText());
    }

    @Test
    public void cameraShutdownTakesTheAppOffline() {
        host.camera.sendNotification("shutdown");
        assertOfflineOnDownloads();
        assertEquals(text(R.string.msg_blackbox_not_response), dialogText());
    }

    /**
     * Waits for both the state and the fragment, because the switch to Downloads can come a few
     * looper tasks after the state changes.
     */
    private void assertOfflineOnDownloads() {
        host.assertWaitFor("offline on Downloads", () -> state() == AmbaConnectionState.NotConnected
                && main.getFragmentManager().findFragmentById(R.id.frag_main) instanceof DownloadsFrag);
        assertEquals(text(R.string.title_wifi_disconnection), connectionText());
        assertFalse(connectionSwitch().isChecked());
    }

    private static AmbaConnectionState state() {
        return AmbaConnection.getInstance().getConnectionState();
    }

    private Switch connectionSwitch() {
        return main.findViewById(R.id.sw_connection);
    }

    private String connectionText() {
        return ((TextView) main.findViewById(R.id.connectionTypeText)).getText().toString();
    }

    private String text(int id) {
        return main.getString(id);
    }

    /** The text of the message dialog on screen (the spinner may have been shown after it). */
    private static String dialogText() {
        // Walks from the newest shown dialog back to the oldest. Dialogs that are hidden, or that
        // have no main text, such as the spinner, are skipped.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            TextView text = shown.get(i).isShowing() ? shown.get(i).findViewById(R.id.tv_main_text) : null;
            if (text != null) {
                return text.getText().toString();
            }
        }
        return null;
    }
}

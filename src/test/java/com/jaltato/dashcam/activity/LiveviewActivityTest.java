package com.jaltato.dashcam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltato.dashcam.Host;
import com.jaltato.dashcam.R;
import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.common.dialog.FullProgressDialog;
import com.jaltato.dashcam.common.dialog.MessageDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LiveviewActivityTest {
    private Host host;
    /**
     * Set by startLiveView to the LiveviewActivity that came to the top.
     */
    private LiveviewActivity live;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void liveViewShowsTheCameraStatusAndBackStopsIt() throws Exception {
        openLiveView("F770");
        assertEquals("12.4V", text(R.id.tv_live_voltage));
        assertEquals("0 km/h", text(R.id.tv_live_speed));
        assertTrue(text(R.id.tv_live_date).matches("\\d{4}/\\d{2}/\\d{2}"));
        assertTrue(text(R.id.tv_live_time).matches("\\d{2}:\\d{2}:\\d{2}"));
        ImageView gps = live.findViewById(R.id.iv_live_gps_state);
        // Drawables are compared by the resource ID they were created from, since Robolectric
        // keeps track of that.
        assertEquals(R.drawable.gps_blink, shadowOf(gps.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.selector_btn_liveview_audiorec_on, background(R.id.btn_liveview_audio));
        // Something accepts connections on the camera's live port while the stream is on. After
        // back it must refuse them.
        assertTrue(streamPortOpen());

        String time = text(R.id.tv_live_time);
        // The time text changes only when a new status arrives, so this shows that the status
        // keeps being refreshed.
        host.assertWaitFor("the next live status", () -> !time.equals(text(R.id.tv_live_time)));

        live.findViewById(R.id.btn_liveview_back).performClick();
        host.assertWaitFor("the main screen", () -> host.top() instanceof MainActivity);
        assertFalse(streamPortOpen());
    }

    @Test
    public void unreachableStreamShowsTheErrorPopup() throws Exception {
        host = new Host("F770");
        // Something else holds the camera's live port while the camera turns its stream on, and
        // lets it go before the player connects: nothing listens there.
        try (ServerSocket holder = new ServerSocket()) {
            // Reuse address lets the bind succeed even if an earlier stream on this port has only
            // just closed.
            holder.setReuseAddress(true);
            holder.bind(new InetSocketAddress("127.0.0.1", 8554));
            startLiveView();
            // Waiting inside the try keeps the port held until the camera has answered the stream
            // request. Closing the holder then leaves nothing listening when the player connects.
            host.assertWaitFor("rtsp;on answered", () -> AmbaConnection.getInstance().isReady());
        }
        String message = live.getString(R.string.msg_blackbox_not_response);
        host.assertWaitFor("the error popup", () -> popup(message) != null);
        // The popup's first button closes live view and returns to the main screen.
        popup(message).findViewById(R.id.popup_btn_1).performClick();
        host.assertWaitFor("the main screen", () -> host.top() instanceof MainActivity);
    }

    @Test
    public void switchButtonTogglesFrontAndRear() throws Exception {
        openLiveView("F770");
        View guide = live.findViewById(R.id.btn_switch_guideline);
        assertEquals(View.VISIBLE, live.findViewById(R.id.btn_switch_front_rear).getVisibility());

        switchCamera();
        // After a switch the cached status reports the rear view, and the guide-line button is
        // hidden there. A second switch restores both.
        assertFalse(AmbaConnection.getInstance().getCachedDeviceStatus().front);
        assertEquals(View.GONE, guide.getVisibility());

        switchCamera();
        assertTrue(AmbaConnection.getInstance().getCachedDeviceStatus().front);
        assertEquals(View.VISIBLE, guide.getVisibility());
    }

    @Test
    public void guideButtonHidesAndShowsTheLines() throws Exception {
        openLiveView("F770");
        View line = live.findViewById(R.id.ldws_bonnet_line);
        View guide = live.findViewById(R.id.btn_switch_guideline);
        assertEquals(View.VISIBLE, line.getVisibility());

        guide.performClick();
        assertEquals(View.GONE, line.getVisibility());
        guide.performClick();
        assertEquals(View.VISIBLE, line.getVisibility());
    }

    @Test
    public void guideButtonHiddenWithLdwsAndFcwsOff() throws Exception {
        host = new Host("F770");
        File cfg = new File(host.card, "SETTING/setup.cfg");
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(cfg.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // putInt on a little-endian buffer writes each field in the file's byte order, at the
        // offsets named in the trailing comment.
        b.putInt(484, 0).putInt(500, 0); // fcws_onoff, ldws_onoff
        Files.write(cfg.toPath(), b.array());
        openLiveView(null);
        assertEquals(View.GONE, live.findViewById(R.id.btn_switch_guideline).getVisibility());
        assertEquals(View.GONE, live.findViewById(R.id.ldws_bonnet_line).getVisibility());
    }

    @Test
    public void audioButtonSwitchesVoiceRecording() throws Exception {
        openLiveView("F770");
        live.findViewById(R.id.btn_liveview_audio).performClick();
        host.assertWaitFor("voice recording off", () -> background(R.id.btn_liveview_audio)
                == R.drawable.selector_btn_liveview_audiorec_off);
        ByteBuffer cfg = ByteBuffer.wrap(Files.readAllBytes(new File(host.card, "SETTING/setup.cfg").toPath()));
        assertEquals(0, cfg.order(ByteOrder.LITTLE_ENDIAN).getInt(100)); // audio_record

        String time = text(R.id.tv_live_time);
        // A later status must not switch the button back to on.
        host.assertWaitFor("the next live status", () -> !time.equals(text(R.id.tv_live_time)));
        assertEquals(R.drawable.selector_btn_liveview_audiorec_off, background(R.id.btn_liveview_audio));
    }

    @Test
    public void audioButtonHiddenOnFA700() throws Exception {
        openLiveView("FA700");
        // For this model the audio button is hidden from the start.
        assertEquals(View.GONE, live.findViewById(R.id.btn_liveview_audio).getVisibility());
    }

    @Test
    public void rearCameraDisconnectionSwitchesBackToFront() throws Exception {
        openLiveView("F770");
        switchCamera();
        assertFalse(AmbaConnection.getInstance().getCachedDeviceStatus().front);

        // Losing the rear camera has to bring back the front view, hide the switch button and
        // restart the stream. All three are checked in one wait.
        host.camera.sendNotification("rear_cam_discon");
        host.assertWaitFor("front view", () -> AmbaConnection.getInstance().getCachedDeviceStatus().front
                && live.findViewById(R.id.btn_switch_front_rear).getVisibility() == View.GONE && streaming());
        assertEquals(View.VISIBLE, live.findViewById(R.id.btn_switch_guideline).getVisibility());
    }

    // The app's connection classes read the clock the host runs, so ten idle minutes can pass.
    @Test
    @Config(instrumentedPackages = "com.jaltato.dashcam.amba")
    public void idleTimeoutEndsLiveViewWithTheTimeoutMessage() throws Exception {
        openLiveView("F770");
        // Ten minutes pass in one jump of the host's clock. The next steps let the connection
        // classes see that the deadline has passed.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        host.assertWaitFor("the main screen", () -> host.top() instanceof MainActivity);
        // The expected message is formatted with the same 10 minutes.
        String message = live.getString(R.string.format_auto_shutdown, 10);
        host.assertWaitFor("the timeout message", () -> popup(message) != null);
    }

    /** Opens live view from the side menu's live-view button and waits until it streams. */
    private void openLiveView(String model) throws Exception {
        // A null model means the caller has already built host, for example after editing the
        // card.
        if (model != null) {
            host = new Host(model);
        }
        startLiveView();
        host.assertWaitFor("streaming", this::streaming);
    }

    private void startLiveView() {
        // launch returns the connected main screen. Its side-menu button starts LiveviewActivity,
        // which Host's step then puts on the stack.
        host.launch().findViewById(R.id.menu_id_live_view).performClick();
        host.assertWaitFor("live view", () -> host.top() instanceof LiveviewActivity);
        live = (LiveviewActivity) host.top();
        // The host's part: the window delivers the view's surface once it is drawn.
        TextureView view = live.findViewById(R.id.liveview_textureview);
        // Passes a new SurfaceTexture and the view's current size to the listener the activity
        // set. Without this the player never gets a surface to start on.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
    }

    private void switchCamera() {
        live.findViewById(R.id.btn_switch_front_rear).performClick();
        host.assertWaitFor("streaming after the switch", this::streaming);
    }

    /** The progress spinner is gone and the overlay shows the camera's live status. */
    private boolean streaming() {
        // Any FullProgressDialog still showing means the stream is still being set up.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof FullProgressDialog && d.isShowing()) {
                return false;
            }
        }
        // The voltage text stays empty until the first live status has been shown.
        return !text(R.id.tv_live_voltage).isEmpty();
    }

    /** The message popup on screen with this text, if any. */
    private static Dialog popup(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof MessageDialog && d.isShowing()
                    && message.equals(((TextView) d.findViewById(R.id.tv_main_text)).getText().toString())) {
                return d;
            }
        }
        return null;
    }

    private String text(int id) {
        return ((TextView) live.findViewById(id)).getText().toString();
    }

    private int background(int id) {
        return shadowOf(live.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static boolean streamPortOpen() {
        try (Socket s = new Socket()) {
            // Connects with a 1 s timeout. A refusal, a timeout or any other exception counts as
            // the port being closed.
            s.connect(new InetSocketAddress("127.0.0.1", 8554), 1000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}

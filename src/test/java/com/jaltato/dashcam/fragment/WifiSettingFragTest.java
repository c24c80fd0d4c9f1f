/*
 * Drives the Wi-Fi settings screen of the app that Host launches against an F770 camera. The first
 * test renames the network and password and waits for the link to drop. It then dismisses the
 * restart dialog, joins the renamed network, switches the connection on and reads the stored
 * values back. The second test checks when the apply button is enabled and which toast each
 * rejected entry produces. Each test assigns its own Host and MainActivity to the fields, and
 * tearDown stops that Host after every test.
 */
package com.jaltato.dashcam.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.jaltato.dashcam.Host;
import com.jaltato.dashcam.R;
import com.jaltato.dashcam.activity.MainActivity;
import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.amba.protocol.Enums.AmbaConnectionState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WifiSettingFragTest {
    /**
     * Each test must assign this before anything can fail, because tearDown calls stop on it
     * without a null check.
     */
    private Host host;
    private MainActivity main;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void applyRenamesTheCameraWifiAndTheNextConnectFindsIt() throws Exception {
        // The model name given to Host is also the name the screen first shows, as the first
        // assertion after openWifiSetting checks.
        host = new Host("F770");
        main = (MainActivity) host.launch();
        openWifiSetting();
        assertEquals("F770", ((EditText) main.findViewById(R.id.et_wifi_ssid)).getText().toString());
        // The fixed prefix is shown apart from the editable name, while the camera reports prefix
        // and name joined, as the last assertion of this test shows.
        assertEquals("DASHCAM_", ((TextView) main.findViewById(R.id.wifi_prefix_label)).getText().toString());
        assertEquals("12345678", ((EditText) main.findViewById(R.id.et_new_password)).getText().toString());

        // A changed name and two equal passwords of eight characters or more, so apply becomes
        // enabled.
        enter("my_car", "car_pass1", "car_pass1");
        Button apply = main.findViewById(R.id.btn_apply);
        assertTrue(apply.isEnabled());
        apply.performClick();
        // The test first waits for the connection to drop after apply, and only then looks for the
        // dialog carrying the restart message.
        host.assertWaitFor("offline", () -> AmbaConnection.getInstance().getConnectionState() == AmbaConnectionState.NotConnected);
        String restart = main.getString(R.string.msg_wifi_change_setting);
        host.assertWaitFor("the restart dialog", () -> Host.showing(restart) != null);
        // popup_btn_1 dismisses the dialog. The connection stays off until the switch below is
        // set.
        Host.showing(restart).findViewById(R.id.popup_btn_1).performClick();

        // the phone joins the renamed network and the user switches the connection on
        host.joinWifi("DASHCAM_my_car");
        ((Switch) main.findViewById(R.id.sw_connection)).setChecked(true);
        host.assertWaitFor("connected again", () -> AmbaConnection.getInstance().getConnectionState() == AmbaConnectionState.Connected);
        // The screen is opened afresh after reconnecting, so these fields come from the camera's
        // settings rather than from the earlier typing.
        openWifiSetting();
        assertEquals("my_car", ((EditText) main.findViewById(R.id.et_wifi_ssid)).getText().toString());
        assertEquals("car_pass1", ((EditText) main.findViewById(R.id.et_new_password)).getText().toString());
        assertEquals("DASHCAM_my_car", AmbaConnection.getInstance().getCachedWifiStatus().ssid);  // as the camera reports it
    }

    @Test
    public void applyNeedsARealChangeWithTwoEqualPasswordsOfEightAndPlainCharacters() throws Exception {
        host = new Host("F770");
        main = (MainActivity) host.launch();
        openWifiSetting();
        Button apply = main.findViewById(R.id.btn_apply);
        // With the fields as loaded, nothing differs from the camera's values, so apply starts
        // disabled.
        assertFalse("nothing changed", apply.isEnabled());

        enter("F770", "1234567", "1234567");
        // Seven characters is one short of eight, so apply stays disabled even though both entries
        // match.
        assertFalse("short password", apply.isEnabled());

        enter("F770", "abcdefgh", "abcdefgX");
        // Here apply is enabled because the password changed, so the mismatch is reported by a
        // toast rather than by a disabled button.
        apply.performClick();
        assertEquals(main.getString(R.string.msg_not_same_password), ShadowToast.getTextOfLatestToast());

        // The name has a hyphen where the accepted my_car has an underscore. The entry is rejected
        // with msg_wrong_password2.
        enter("my-car", "12345678", "12345678");
        apply.performClick();
        assertEquals(main.getString(R.string.msg_wrong_password2), ShadowToast.getTextOfLatestToast());
        // Running the loop a little longer shows that the rejected apply did not drop the
        // connection.
        host.run(500);
        assertEquals(AmbaConnectionState.Connected, AmbaConnection.getInstance().getConnectionState());
    }

    /**
     * All three fields are set on every call, so each case starts from a complete entry rather
     * than from whatever the previous step left.
     */
    private void enter(String ssid, String password1, String password2) {
        ((EditText) main.findViewById(R.id.et_wifi_ssid)).setText(ssid);
        ((EditText) main.findViewById(R.id.et_new_password)).setText(password1);
        ((EditText) main.findViewById(R.id.et_verify_password)).setText(password2);
    }

    /** Taps the side menu's Wi-Fi row and waits until the camera's SSID is on screen. */
    private void openWifiSetting() {
        host.menu(R.string.menu_wifi_setting);
        // The field can exist while it is still empty, so the wait needs both the view and
        // non-empty text.
        host.assertWaitFor("the Wi-Fi screen", () -> main.findViewById(R.id.et_wifi_ssid) != null
                && ((EditText) main.findViewById(R.id.et_wifi_ssid)).getText().length() > 0);
    }
}

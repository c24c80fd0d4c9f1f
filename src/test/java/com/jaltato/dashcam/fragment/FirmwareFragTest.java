package com.jaltato.dashcam.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jaltato.dashcam.Host;
import com.jaltato.dashcam.R;
import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.amba.protocol.Enums;
import com.jaltato.dashcam.common.dialog.MessageDialog;
import com.jaltato.dashcam.common.dialog.ProgressDialog;
import com.jaltato.dashcam.firmware.FirmwareManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.FirmwareServer;

@RunWith(RobolectricTestRunner.class)
public class FirmwareFragTest {
    private static final String ZIP_NAME = "f770_1.00.02.zip";
    private static final int DOWNLOAD = 0, UPGRADE = 1; // rows of the firmware screen
    private static final int F750 = 0, F770 = 1; // positions in the model spinner
    private static final byte[] IMAGE = new byte[300 * 1024];
    private static final byte[] VERSION = "1.00.02".getBytes(StandardCharsets.US_ASCII);

    static {
        new Random(8).nextBytes(IMAGE);
    }

    private Host host;
    private FirmwareServer server;
    private File firmwareFolder;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        firmwareFolder = Files.createTempDirectory("firmware").toFile();
        server = new FirmwareServer(firmwareFolder, 0);
        server.start();
        // The vendor's host is reached through the stand-in, as the JVM's HTTP proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // A new app process: a fresh FirmwareManager, loaded as the application's start loads it.
        Field singleton = FirmwareManager.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        FirmwareManager.getInstance().loadVersions(org.robolectric.RuntimeEnvironment.getApplication());
        // The device's storage has room for the download (Robolectric's reports none).
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        host = new Host("F770");
    }

    @After
    public void tearDown() {
        host.stop();
        if (server != null) {
            server.stop();
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void downloadSavesTheServersFirmwareInTheDownloadFolder() throws Exception {
        byte[] zip = firmwareZip();
        Files.write(new File(firmwareFolder, ZIP_NAME).toPath(), zip);
        main = host.launch();

        openFirmwareRow(DOWNLOAD);
        pick(F770, "1.00.01", "1.00.02");
        ProgressDialog progress = download(R.string.firmware_download_completed);
        assertEquals(zip.length, progress.getPercentProgress().getMax());
        assertEquals(zip.length, progress.getPercentProgress().getProgress());
        assertArrayEquals(zip, Files.readAllBytes(downloaded().toPath()));
    }

    @Test
    public void downloadErrorsShowTheirMessages() throws Exception {
        // An F750 was connected before (the app keeps its version); the server has no zip for it.
        FirmwareManager.getInstance().saveVersion(host.app, Enums.AmbaModel.F750, "1.00.00", 1);
        Files.write(new File(firmwareFolder, ZIP_NAME).toPath(), firmwareZip());
        main = host.launch();
        openFirmwareRow(DOWNLOAD);

        // No version on the server.
        pick(F750, "1.00.00", "Unknown");
        download(R.string.firmeare_download_failed_general);

        // The file is already in the download folder.
        pick(F770, "1.00.01", "1.00.02");
        downloaded().getParentFile().mkdirs();
        Files.write(downloaded().toPath(), new byte[] {1, 2, 3});
        download(R.string.firmeare_download_file_exists);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(downloaded().toPath()));

        // The server is unreachable.
        downloaded().delete();
        server.stop();
        server = null;
        download(R.string.firmeare_download_failed_network);
        assertFalse(downloaded().exists());
    }

    @Test
    public void versionLookupFailureShowsUnknownAndIsAskedAgain() throws Exception {
        Files.write(new File(firmwareFolder, ZIP_NAME).toPath(), firmwareZip());
        server.stop();
        main = host.launch();
        openFirmwareRow(DOWNLOAD);
        pick(F770, "1.00.01", "Unknown");

        // The server is back: the next lookup asks it at once.
        server = new FirmwareServer(firmwareFolder, 0);
        server.start();
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        pick(F750, "Unknown", "Unknown");
        pick(F770, "1.00.01", "1.00.02");
    }

    @Test
    public void upgradeUploadsTheDownloadedFirmwareAndTheCameraReboots() throws Exception {
        Files.write(new File(firmwareFolder, ZIP_NAME).toPath(), firmwareZip());
        main = host.launch();

        // Nothing downloaded for the connected model: nothing is asked.
        MessageDialog before = message();
        openFirmwareRow(UPGRADE);
        assertSame(before, message());

        ProgressDialog progress = upgrade();
        host.assertWaitFor("the completion message",
                () -> text(message()).startsWith(main.getString(R.string.firmware_upgrade_complete)));
        MessageDialog complete = message();
        assertEquals(1000, progress.getPercentProgress().getProgress());
        // burnt: off the card, in the camera's own memory
        assertFalse(new File(host.card, "SETTING/f770_fw.bin").exists());
        assertArrayEquals(IMAGE, Files.readAllBytes(new File(host.card, ".fuse_a/flash/f770_fw.bin").toPath()));
        assertArrayEquals(VERSION, Files.readAllBytes(new File(host.card, ".fuse_a/flash/f770_fw.ver").toPath()));
        // The camera reboots: the app goes offline, and the message stays.
        host.assertWaitFor("offline", () -> AmbaConnection.getInstance().getConnectionState()
                == Enums.AmbaConnectionState.NotConnected);
        host.run(500);
        assertTrue(complete.isShowing());
    }

    @Test
    public void upgradeOfAPackageWithoutSizesInItsEntryHeadersCompletes() throws Exception {
        // Deflated entries written in one pass carry their sizes after the data, not in the header.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("f770_fw.bin"));
            out.write(IMAGE);
        }
        Files.write(new File(firmwareFolder, ZIP_NAME).toPath(), zip.toByteArray());
        main = host.launch();

        ProgressDialog progress = upgrade();
        host.assertWaitFor("the completion message",
                () -> text(message()).startsWith(main.getString(R.string.firmware_upgrade_complete)));
        assertEquals(1000, progress.getPercentProgress().getProgress());
        assertArrayEquals(IMAGE, Files.readAllBytes(new File(host.card, ".fuse_a/flash/f770_fw.bin").toPath()));
    }

    @Test
    public void upgradeStopsWhenThePackageCannotBeUnzipped() throws Exception {
        // The image's folder has no entry of its own, so it is missing when the image is written.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            put(out, "f770_fw.ver", VERSION);
            put(out, "fw/f770_fw.bin", IMAGE);
        }
        Files.write(new File(firmwareFolder, ZIP_NAME).toPath(), zip.toByteArray());
        main = host.launch();

        ProgressDialog progress = upgrade();
        host.assertWaitFor("the progress closes", () -> !progress.isShowing());
        host.run(1000);
        assertFalse(text(message()).startsWith(main.getString(R.string.firmware_upgrade_complete)));
        assertFalse(new File(host.card, ".fuse_a/flash/f770_fw.ver").exists());
    }

    @Test
    public void cancelWhileUnzippingStopsTheUpgrade() throws Exception {
        Files.write(new File(firmwareFolder, ZIP_NAME).toPath(), firmwareZip());
        main = host.launch();

        ProgressDialog progress = upgrade();
        progress.findViewById(R.id.popup_btn_1).performClick();
        assertFalse(progress.isShowing());
        host.run(2000);
        assertFalse(new File(host.card, "SETTING/f770_fw.ver").exists());
        assertFalse(new File(host.card, ".fuse_a/flash/f770_fw.ver").exists());
    }

    /** Downloads the server's firmware for the F770 and confirms its upgrade; returns the upgrade's progress dialog. */
    private ProgressDialog upgrade() {
        openFirmwareRow(DOWNLOAD);
        pick(F770, "1.00.01", "1.00.02");
        download(R.string.firmware_download_completed);
        openFirmwareRow(UPGRADE);
        assertTrue(text(message()).startsWith(main.getString(R.string.ask_upgrade_firmware)));
        message().findViewById(R.id.popup_btn_2).performClick();
        return progress();
    }

    /** Side menu's firmware entry, then a row of the firmware screen. */
    private void openFirmwareRow(int row) {
        host.menu(R.string.menu_firmware);
        host.run(300);
        ListView rows = main.findViewById(R.id.lv_listview);
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, 0);
        host.run(300);
    }

    /** Picks a model in the download screen's spinner, and waits for its versions to show. */
    private void pick(int position, String localVersion, String serverVersion) {
        Spinner spinner = main.findViewById(R.id.spinner_product_name);
        spinner.setSelection(position);
        TextView label = main.findViewById(R.id.firmware_update_info_label);
        host.assertWaitFor("the versions", () -> label.getText().toString().equals("Version Information:"
                + "\n - Recent connected blackbox: " + localVersion + "\n - Newest version in Server: " + serverVersion));
    }

    /** Download button, confirm, the message (closed then); returns the download's progress dialog. */
    private ProgressDialog download(int message) {
        MessageDialog before = message();
        Button button = main.findViewById(R.id.btn_download_firmware);
        assertTrue(button.isEnabled());
        button.performClick();
        assertTrue(text(message()).endsWith(main.getString(R.string.note_firmware_download)));
        message().findViewById(R.id.popup_btn_2).performClick();
        ProgressDialog progress = progress();
        host.assertWaitFor("the download's message", () -> message() != before);
        assertEquals(main.getString(message), text(message()));
        message().findViewById(R.id.popup_btn_1).performClick();
        return progress;
    }

    /** The newest message dialog showing, progress dialogs aside; null when none shows. */
    private static MessageDialog message() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && d instanceof MessageDialog && !(d instanceof ProgressDialog)) {
                return (MessageDialog) d;
            }
        }
        return null;
    }

    private static ProgressDialog progress() {
        Dialog latest = ShadowDialog.getLatestDialog();
        assertTrue(latest.isShowing());
        return (ProgressDialog) latest;
    }

    /** A dialog's message; empty when there is no dialog. */
    private static String text(Dialog dialog) {
        return dialog == null ? "" : ((TextView) dialog.findViewById(R.id.tv_main_text)).getText().toString();
    }

    private static File downloaded() {
        return new File(Environment.getExternalStorageDirectory(), "DashCam/" + ZIP_NAME);
    }

    /**
     * A firmware package of two files, stored with their sizes in the entry headers as zip tools
     * write them (the upgrade's progress counts those sizes); one is large enough to take several
     * progress steps.
     */
    private static byte[] firmwareZip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, "f770_fw.bin", IMAGE);
            put(zip, "f770_fw.ver", VERSION);
        }
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
        ZipEntry entry = new ZipEntry(name);
        CRC32 crc = new CRC32();
        crc.update(data);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }
}

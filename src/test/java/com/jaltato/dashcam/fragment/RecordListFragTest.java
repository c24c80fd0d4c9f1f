/*
 * Robolectric tests that put recordings on a simulated card for one model, launch the app and go
 * through the recording screens as a user does. They cover choosing each recording type from the
 * side menu, the row menu's info and delete, and deleting several rows in edit mode. Tapping a row
 * to play is checked four ways: a file already on the phone with no external player opens
 * LocalMovieActivity; with an external player installed, that file goes out through the app's file
 * provider; a file not yet on the phone is streamed to the player from the local web server on
 * port 16502 while it downloads; and with neither, the install prompt appears. Each test assigns
 * host itself before calling launch().
 */
package com.jaltato.dashcam.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import com.jaltato.dashcam.Host;
import com.jaltato.dashcam.R;
import com.jaltato.dashcam.activity.LocalMovieActivity;
import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.web.SimpleWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The camera's recordings: browsing by type, info, delete and play, from the side menu as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class RecordListFragTest extends RecordingScreens {

    @Test
    public void f770ListsEachTypeNewestFirstUnderDateHeaders() throws Exception {
        host = new Host("F770");
        // Three continuous files in mixed order must list newest first: 12-02 09:00 under DAY2,
        // then 11:00 and 10:00 under DAY1.
        rec("cont_rec", "REC_2026_12_01_10_00_00_F.MP4", 2000);
        rec("cont_rec", "REC_2026_12_02_09_00_00_F.MP4", 2000);
        rec("cont_rec", "REC_2026_12_01_11_00_00_F.MP4", 2000);
        rec("evt_rec", "EVT_2026_12_01_12_00_00_F.MP4", 2000);
        // On the F770 a file in motion_rec shows under the parking video menu, as the rows after
        // that menu tap check.
        rec("motion_rec", "TIM_2026_12_01_13_00_00_F.MP4", 2000);
        rec("parking_rec", "PAK_2026_12_01_14_00_00_R.MP4", 2000);
        // The dual-save file is reached only through the dual-save screen's first row, not through
        // a type menu.
        rec("dualsave", "DSEVT_2026_12_01_15_00_00_F.MP4", 2000);
        launch();

        expectRows(DAY2, "2026-12-02 09:00:00", DAY1, "2026-12-01 11:00:00", "2026-12-01 10:00:00");
        menu(R.string.menu_drive_event);
        expectRows(DAY1, "2026-12-01 12:00:00");
        menu(R.string.menu_parking_video);
        expectRows(DAY1, "2026-12-01 13:00:00");
        menu(R.string.menu_parking_event);
        expectRows(DAY1, "2026-12-01 14:00:00");
        menu(R.string.menu_manual_rec);
        // With no manual recordings, the empty view shows and the adapter has zero rows.
        host.assertWaitFor("the empty view", () -> emptyView() != null && emptyView().getVisibility() == View.VISIBLE);
        assertEquals(0, list().getAdapter().getCount());

        menu(R.string.menu_dualsave_manage);
        host.assertWaitFor("the dual-save screen", () -> ready() && content() != null && content().findViewById(R.id.lv_listview) != null);
        ListView screen = content().findViewById(R.id.lv_listview);
        // Position 0 of the dual-save screen opens its recording list.
        screen.performItemClick(screen.getAdapter().getView(0, null, screen), 0, 0);  // its recording list
        expectRows(DAY1, "2026-12-01 15:00:00");
    }

    @Test
    public void x350MenuHasParkingMotionAndNoDualSave() throws Exception {
        host = new Host("X350");
        // On the X350, motion_rec files are listed under the parking motion menu.
        rec("motion_rec", "MOT_2026_12_01_13_00_00_F.MP4", 2000);
        launch();

        List<String> labels = menuLabels();
        assertTrue(labels.toString(), labels.contains("Parking motion"));
        // This model's menu has neither a parking recordings entry nor a dual-save entry.
        assertFalse(labels.toString(), labels.contains("Parking recordings") || labels.contains("Dual save"));
        menu(R.string.menu_parking_motion);
        expectRows(DAY1, "2026-12-01 13:00:00");
    }

    @Test
    public void rowMenuInfoShowsTheFileDetails() throws Exception {
        host = new Host("F770");
        rec("cont_rec", "REC_2026_12_01_10_00_00_F.MP4", 1_500_000);
        // The second file is given 3725, which the info shows as 01:02:05 (3725 s = 1 h 2 min 5
        // s), while the first shows 00:01:05.
        rec("cont_rec", "REC_2026_12_01_11_00_00_F.MP4", 1_500_000, 3725);
        launch();
        expectRows(DAY1, "2026-12-01 11:00:00", "2026-12-01 10:00:00");

        rowMenu("2026-12-01 10:00:00", R.string.common_video_info);
        host.assertWaitFor("the info dialog", () -> "Video info".equals(text(dialog(), R.id.popup_title)));
        // Lines are date with slashes, file name, type, size, duration and resolution; 1,500,000
        // bytes is shown as "1 MB".
        assertEquals("2026/12/01 10:00:00\nREC_2026_12_01_10_00_00_F.MP4\nContinuous\n1 MB\n00:01:05\n1920x1080",
                text(dialog(), R.id.tv_main_text));
        // Dismissing makes sure the next dialog() is the second info dialog, not this one.
        dialog().dismiss();

        rowMenu("2026-12-01 11:00:00", R.string.common_video_info);  // an hour or more
        host.assertWaitFor("the second info dialog", () -> "Video info".equals(text(dialog(), R.id.popup_title)));
        assertEquals("2026/12/01 11:00:00\nREC_2026_12_01_11_00_00_F.MP4\nContinuous\n1 MB\n01:02:05\n1920x1080",
                text(dialog(), R.id.tv_main_text));
    }

    @Test
    public void deleteFromRowMenuAndSeveralInEditMode() throws Exception {
        host = new Host("F770");
        File a = rec("cont_rec", "REC_2026_12_01_10_00_00_F.MP4", 2000);
        File b = rec("cont_rec", "REC_2026_12_01_10_01_00_F.MP4", 2000);
        File c = rec("cont_rec", "REC_2026_12_01_10_02_00_F.MP4", 2000);
        File d = rec("cont_rec", "REC_2026_12_01_10_03_00_F.MP4", 2000);
        launch();
        expectRows(DAY1, "2026-12-01 10:03:00", "2026-12-01 10:02:00", "2026-12-01 10:01:00", "2026-12-01 10:00:00");

        // Deleting the 10:01 row from its menu removes file b alone.
        rowMenu("2026-12-01 10:01:00", R.string.common_delete);
        confirm("Delete 1 file(s)?");
        awaitToast("1 file(s) deleted.");
        assertFalse(b.exists());
        expectRows(DAY1, "2026-12-01 10:03:00", "2026-12-01 10:02:00", "2026-12-01 10:00:00");

        // The same title button enters edit mode here and deletes the selection the second time it
        // is tapped.
        title(R.id.btn_titlebar_right2);  // edit
        tap("2026-12-01 10:03:00");
        tap("2026-12-01 10:00:00");
        title(R.id.btn_titlebar_right2);  // trash
        confirm("Delete 2 file(s)?");
        awaitToast("2 file(s) deleted.");
        // Only the two tapped rows (a and d) are deleted; c stays, and it is the one row left.
        assertFalse(a.exists() || d.exists());
        assertTrue(c.exists());
        expectRows(DAY1, "2026-12-01 10:02:00");
    }

    @Test
    public void deleteGoesOnQuietlyWhenTheScreenIsClosedMeanwhile() throws Exception {
        host = new Host("F770");
        File a = rec("cont_rec", "REC_2026_12_01_10_00_00_F.MP4", 2000);
        File b = rec("cont_rec", "REC_2026_12_01_10_01_00_F.MP4", 2000);
        File c = rec("cont_rec", "REC_2026_12_01_10_02_00_F.MP4", 2000);
        launch();
        expectRows(DAY1, "2026-12-01 10:02:00", "2026-12-01 10:01:00", "2026-12-01 10:00:00");

        title(R.id.btn_titlebar_right2);  // edit
        tap("2026-12-01 10:02:00");
        tap("2026-12-01 10:01:00");
        tap("2026-12-01 10:00:00");
        title(R.id.btn_titlebar_right2);  // trash
        confirm("Delete 3 file(s)?");
        // The activity is finished after confirming, while the camera is still deleting.
        main.finish();  // the system closes the screen while the camera deletes
        host.assertWaitFor("the files deleted", () -> !a.exists() && !b.exists() && !c.exists());
        // The extra 500 ms lets late callbacks run against the finished screen, so a crash there
        // would fail the test.
        host.run(500);
    }

    @Test
    public void downloadedRecordingPlaysInLocalMovieWithoutExternalPlayer() throws Exception {
        host = new Host("F770");
        File a = rec("cont_rec", "REC_2026_12_01_10_00_00_F.MP4", 2000);
        // Copying the file to the phone before launch makes the app treat it as already
        // downloaded.
        copyToPhone(a);
        launch();
        expectRows(DAY1, "2026-12-01 10:00:00");

        tap("2026-12-01 10:00:00");
        host.assertWaitFor("the local player", () -> host.top() instanceof LocalMovieActivity);
        VideoView video = host.top().findViewById(R.id.videoView);
        // The player is given the phone copy, not the camera file.
        assertEquals(phone(a), new File(shadowOf(video).getVideoPath()));
        // No intent reached another app.
        assertTrue(host.otherApps.isEmpty());
    }

    @Test
    public void downloadedRecordingGoesToTheExternalPlayerThroughTheFileProvider() throws Exception {
        host = new Host("F770");
        File a = rec("cont_rec", "REC_2026_12_01_10_00_00_F.MP4", 2000);
        copyToPhone(a);
        // Installing the player's package gives the app an external player to hand the file to.
        install(RecordListFrag.MXPLAYER_PKG_AD);
        launch();
        expectRows(DAY1, "2026-12-01 10:00:00");

        tap("2026-12-01 10:00:00");
        host.assertWaitFor("the external player", () -> !host.otherApps.isEmpty());
        Intent player = host.otherApps.get(0);
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals(RecordListFrag.MXPLAYER_PKG_AD, player.getComponent().getPackageName());
        assertEquals("video/mp4", player.getType());
        // The URI uses the file provider's authority and downloads path with the file name.
        assertEquals("content://com.jaltato.dashcam.fileprovider/downloads/" + a.getName(), player.getData().toString());
        assertTrue((player.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying through the app's own content resolver checks that the provider serves that
        // file's name and size.
        try (Cursor c = host.app.getContentResolver().query(player.getData(), null, null, null, null)) {
            assertTrue(c.moveToFirst());  // the app's provider serves the downloaded file under that URI
            assertEquals(a.getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(a.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void recordingNotDownloadedIsStreamedToTheExternalPlayerFromTheLocalServer() throws Exception {
        host = new Host("F770");
        // A BIG file not on the phone, so the tap streams it while it downloads.
        File a = rec("cont_rec", "REC_2026_12_01_10_00_00_F.MP4", BIG);
        install(RecordListFrag.MXPLAYER_PKG_PRO);
        launch();
        expectRows(DAY1, "2026-12-01 10:00:00");

        tap("2026-12-01 10:00:00");
        host.assertWaitFor("the external player", () -> !host.otherApps.isEmpty());
        Intent player = host.otherApps.get(0);
        assertEquals(RecordListFrag.MXPLAYER_PKG_PRO, player.getComponent().getPackageName());
        Uri url = player.getData();
        // The server listens on localhost:16502, and the URL's path is the phone copy's path.
        assertEquals("http://localhost:16502", url.getScheme() + "://" + url.getAuthority());
        assertEquals(phone(a), new File(url.getPath()));
        try {
            // Waiting for the download to end makes the served copy complete before its bytes are
            // compared with the camera file.
            host.assertWaitFor("the download's end", () -> !AmbaConnection.getInstance().isDownloading());
            byte[] bytes = Files.readAllBytes(a.toPath());
            assertArrayEquals(bytes, fetch(url.toString(), 0));  // the whole file, then the end of the stream
            // a player that seeks asks for a range, and gets that part of the same file
            assertArrayEquals(Arrays.copyOfRange(bytes, 1000, bytes.length), fetch(url.toString(), 1000));
            // a recording outside the app's download folder is not served
            assertEquals(404, ((HttpURLConnection) new URL("http://localhost:16502" + a.getPath()).openConnection()).getResponseCode());
        } finally {
            SimpleWebServer.sharedServer().clear();  // as when the player returns
        }
    }

    @Test
    public void noPlayerAndNoDownloadShowsTheInstallDialog() throws Exception {
        host = new Host("F770");
        rec("cont_rec", "REC_2026_12_01_10_00_00_F.MP4", 2000);
        launch();
        expectRows(DAY1, "2026-12-01 10:00:00");

        tap("2026-12-01 10:00:00");
        // The prompt joins the install message and the continue question with a blank line.
        assertEquals(main.getString(R.string.msg_external_player_install) + "\n\n" + main.getString(R.string.do_you_wish_to_continue),
                text(dialog(), R.id.tv_main_text));
        assertTrue(host.otherApps.isEmpty());
        // With neither player nor download, no intent is sent and the local player does not open.
        assertFalse(host.top() instanceof LocalMovieActivity);
    }

    private void copyToPhone(File cameraFile) throws Exception {
        // Files.copy needs the phone folder to exist first.
        phoneFolder().mkdirs();
        Files.copy(cameraFile.toPath(), phone(cameraFile).toPath());
    }

    /** The external player's package, installed on the phone. */
    private void install(String pkg) {
        // A minimal package entry with the name on both the info and its application info,
        // registered with the shadow package manager so the app's lookup finds it.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(host.app.getPackageManager()).installPackage(info);
    }

    /** Reads the URL from offset (a Range request when offset > 0) to the end of the stream. */
    private static byte[] fetch(String url, int offset) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // A 10-second read timeout makes a stalled server fail the test instead of hanging it.
        c.setReadTimeout(10000);
        if (offset > 0) c.setRequestProperty("Range", "bytes=" + offset + "-");
        try (InputStream in = c.getInputStream()) {
            // A range request must get 206 and a plain one 200. readAllBytes reads until the
            // server closes the stream, so offset 1000 yields bytes 1000 to the end.
            assertEquals(offset > 0 ? 206 : 200, c.getResponseCode());
            return in.readAllBytes();
        } finally {
            c.disconnect();
        }
    }
}

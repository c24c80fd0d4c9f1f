/*
 * Tests that drive the app against a simulated F770 camera to copy recordings from its card to the
 * phone's folder, to cancel a copy, to refuse one for lack of space, and to list, inspect, play
 * and delete what is already on the phone, online and offline. Each test assigns the inherited
 * host first, then places files on the card or in the phone folder, then launches and acts as a
 * user would through row menus, edit mode, the title bar and confirmation dialogs. Outcomes are
 * checked on the files themselves, on the toasts and on each row's downloaded mark.
 */
package com.jaltato.dashcam.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.VideoView;

import com.jaltato.dashcam.Host;
import com.jaltato.dashcam.R;
import com.jaltato.dashcam.activity.LocalMovieActivity;
import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.amba.protocol.Enums;
import com.jaltato.dashcam.common.dialog.ProgressDialog;
import com.jaltato.dashcam.web.SimpleWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Downloading the camera's recordings to the phone, and the phone's downloads screen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsFragTest extends RecordingScreens {

    @Test
    public void downloadFromRowMenuAndEditModeLandsInThePhonesFolder() throws Exception {
        host = new Host("F770");
        // Each size is one byte larger than the last, so a copy landing under the wrong name fails
        // the byte comparison on its length as well as its content.
        File a = rec("cont_rec", "REC_2026_12_01_10_00_00_F.MP4", BIG);
        File b = rec("cont_rec", "REC_2026_12_01_10_01_00_F.MP4", BIG + 1);
        File c = rec("cont_rec", "REC_2026_12_01_10_02_00_R.MP4", BIG + 2);
        launch();
        // Rows run newest first under one day heading, and the rear file at 10:02 has its own row
        // beside the two front files.
        expectRows(DAY1, "2026-12-01 10:02:00", "2026-12-01 10:01:00", "2026-12-01 10:00:00");

        // The row menu acts on that one recording, so the confirmation that follows counts a
        // single file.
        rowMenu("2026-12-01 10:00:00", R.string.common_download);
        confirm("Download 1 file(s)?");
        // The progress dialog is already up as soon as the confirmation returns, before the copy
        // ends.
        Dialog progress = dialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        awaitToast("Download complete.");
        assertFalse(progress.isShowing());
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(phone(a).toPath()));
        // b staying off the phone shows that only the chosen row was copied.
        assertFalse(phone(b).exists());
        // The downloaded mark is awaited because it is set after the copy, not by the time the
        // toast shows.
        host.assertWaitFor("the row turning downloaded", () -> downloaded("2026-12-01 10:00:00"));
        assertFalse(downloaded("2026-12-01 10:01:00"));

        // In edit mode the second right title button changes role, and the first becomes copy, so
        // the next taps select rows instead of opening them.
        title(R.id.btn_titlebar_right2);  // edit
        tap("2026-12-01 10:01:00");
        tap("2026-12-01 10:02:00");
        title(R.id.btn_titlebar_right1);  // copy
        // Two rows were selected, and the count in the question follows the selection.
        confirm("Download 2 file(s)?");
        awaitToast("Download complete.");
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(phone(b).toPath()));
        assertArrayEquals(Files.readAllBytes(c.toPath()), Files.readAllBytes(phone(c).toPath()));
        host.assertWaitFor("the rows turning downloaded", () -> downloaded("2026-12-01 10:01:00") && downloaded("2026-12-01 10:02:00"));
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        host = new Host("F770");
        File a = rec("cont_rec", "REC_2026_12_01_10_00_00_F.MP4", BIG);
        launch();
        expectRows(DAY1, "2026-12-01 10:00:00");

        rowMenu("2026-12-01 10:00:00", R.string.common_download);
        confirm("Download 1 file(s)?");
        Dialog progress = dialog();
        // popup_btn_1 is the progress dialog's cancel button; the dialog closes at once.
        progress.findViewById(R.id.popup_btn_1).performClick();  // cancel
        assertFalse(progress.isShowing());
        // Waiting for the camera to be ready, then running a further second, gives a copy that was
        // not really stopped time to finish, so the checks below would see its file or toast.
        host.assertWaitFor("the camera ready again", this::ready);
        host.run(1000);

        assertFalse(phone(a).exists());
        assertFalse(ShadowToast.showedToast("Download complete."));
        assertFalse(downloaded("2026-12-01 10:00:00"));
        // Cancelling leaves the recording on the camera's card.
        assertTrue(a.exists());
    }

    @Test
    public void tooLittleSpaceShowsTheFreeSpaceDialog() throws Exception {
        host = new Host("F770");
        File a = rec("cont_rec", "REC_2026_12_01_10_00_00_F.MP4", BIG);
        launch(100);  // 400 KiB free; a download needs five times its size
        expectRows(DAY1, "2026-12-01 10:00:00");

        rowMenu("2026-12-01 10:00:00", R.string.common_download);
        confirm("Download 1 file(s)?");
        // The space check runs after the confirmation, so the dialog is awaited instead of being
        // read at once.
        host.assertWaitFor("the free-space dialog", () -> "Not enough space".equals(text(dialog(), R.id.popup_title)));
        assertEquals("The phone does not have enough free storage for the download.", text(dialog(), R.id.tv_main_text));
        // After the refusal the camera returns to ready and no file is written.
        host.assertWaitFor("the camera ready again", this::ready);
        host.run(500);
        assertFalse(phone(a).exists());
        assertFalse(ShadowToast.showedToast("Download complete."));
    }

    @Test
    public void downloadsListPlayAndInfo() throws Exception {
        host = new Host("F770");
        phoneFolder().mkdirs();
        Files.write(new File(phoneFolder(), "REC_2026_12_01_10_00_00_F.MP4").toPath(), mp4(3000, 1));
        Files.write(new File(phoneFolder(), "EVT_2026_12_02_09_00_00_F.MP4").toPath(), mp4(1_500_000, 2));
        // A file that is not a recording, left among them, must not get a row of its own.
        Files.write(new File(phoneFolder(), "notes.txt").toPath(), new byte[10]);
        launch();

        menu(R.string.menu_downloads);
        // The newer day's heading and row come first.
        expectRows(DAY2, "2026-12-02 09:00:00", DAY1, "2026-12-01 10:00:00");
        rowMenu("2026-12-02 09:00:00", R.string.common_video_info);
        assertEquals("Video info", text(dialog(), R.id.popup_title));
        // Lines are time, file name, kind and size: the EVT prefix shows as a driving event, and
        // 1,500,000 bytes show as 1 MB.
        assertEquals("2026-12-02 09:00:00\nEVT_2026_12_02_09_00_00_F.MP4\nDriving event\n1 MB", text(dialog(), R.id.tv_main_text));

        // Outside edit mode, tapping a row plays that file in the local player.
        tap("2026-12-01 10:00:00");
        host.assertWaitFor("the local player", () -> host.top() instanceof LocalMovieActivity);
        VideoView video = host.top().findViewById(R.id.videoView);
        // The player is given the file's path on the phone, not a URL.
        assertEquals(new File(phoneFolder(), "REC_2026_12_01_10_00_00_F.MP4"), new File(shadowOf(video).getVideoPath()));
    }

    @Test
    public void remotePlayStreamsTheRequestedFileFromThePhonesServer() throws Exception {
        host = new Host("F770");
        File f = new File(phoneFolder(), "REC_2026_12_01_10_00_00_F.MP4");
        // The player opens in remote mode before the file exists.
        host.start(new Intent(host.app, LocalMovieActivity.class)
                .putExtra(LocalMovieActivity.PARAM_VIDEO_PATH, f.getPath())
                .putExtra(LocalMovieActivity.PARAM_IS_REMOTE, true));
        phoneFolder().mkdirs();
        // The file is written only after the player has started.
        Files.write(f.toPath(), mp4(3000, 1));  // the download arrives after the player opened
        host.run(1000);
        VideoView video = host.top().findViewById(R.id.videoView);
        // In remote mode the video is fetched over HTTP from the phone's shared web server on
        // localhost, on its own port, with the file's full path as the URL path.
        assertEquals("http://localhost:" + SimpleWebServer.sharedServer().getPort() + f.getPath(), shadowOf(video).getVideoURIString());
    }

    @Test
    public void downloadsDeletesOneAndSeveralOffline() throws Exception {
        host = new Host("F770");
        phoneFolder().mkdirs();
        for (String t : new String[]{"10_00", "10_01", "10_02"}) {
            Files.write(new File(phoneFolder(), "REC_2026_12_01_" + t + "_00_F.MP4").toPath(), mp4(3000, 1));
        }
        launch();
        // Turning the switch off takes the app offline; deleting from the phone must still work
        // without the camera.
        main.findViewById(R.id.sw_connection).performClick();  // the side menu's connection switch, off
        host.assertWaitFor("offline", () -> AmbaConnection.getInstance().getConnectionState() == Enums.AmbaConnectionState.NotConnected);

        menu(R.string.menu_downloads);
        expectRows(DAY1, "2026-12-01 10:02:00", "2026-12-01 10:01:00", "2026-12-01 10:00:00");
        rowMenu("2026-12-01 10:01:00", R.string.common_delete);
        confirm("Delete 1 file(s)?");
        awaitToast("1 file(s) deleted.");
        expectRows(DAY1, "2026-12-01 10:02:00", "2026-12-01 10:00:00");
        // Only the deleted row's file is gone; the other two remain in the folder.
        assertEquals(2, phoneFolder().list().length);

        title(R.id.btn_titlebar_right2);  // edit
        tap("2026-12-01 10:02:00");
        tap("2026-12-01 10:00:00");
        // In edit mode the same second right title button is the trash.
        title(R.id.btn_titlebar_right2);  // trash
        confirm("Delete 2 file(s)?");
        awaitToast("2 file(s) deleted.");
        assertEquals(0, phoneFolder().list().length);
        // With every file deleted, the list gives way to its empty view.
        host.assertWaitFor("the empty view", () -> emptyView().getVisibility() == View.VISIBLE);
    }
}

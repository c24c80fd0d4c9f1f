package com.jaltato.dashcam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jaltato.dashcam.Host;
import com.jaltato.dashcam.R;
import com.jaltato.dashcam.amba.core.AmbaFile;
import com.jaltato.dashcam.common.widget.DrawSurfaceView;
import com.jaltato.dashcam.data.ListItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.TimeZone;

/** The recordings player: its playlist of front and rear slots, its controls and its picture. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    private Host host;
    private VideoPlayerActivity player;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void titleShowsTheRequestedRecordingInTheListsTime() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));  // the phone an hour ahead of UTC
        try {
            // The 10:00 rear file joins the first slot, after the 10:01 rear file made a second one.
            open(3, "REC_2026_12_01_10_00_00_F.MP4", "REC_2026_12_01_10_01_00_R.MP4", "REC_2026_12_01_10_00_00_R.MP4");
            assertEquals("2026-12-01 10:00:00", title());
            assertTrue(player.findViewById(R.id.btn_player_change).isEnabled());  // its front file is there
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void requestedFileNotInTheListShowsTheFirstSlot() throws Exception {
        open(9, "REC_2026_12_01_10_00_00_F.MP4");
        assertEquals("2026-12-01 10:00:00", title());
        assertFalse(player.findViewById(R.id.btn_player_change).isEnabled());
    }

    @Test
    public void shownControlsHideAgainAfterFiveSeconds() throws Exception {
        open(1, "REC_2026_12_01_10_00_00_F.MP4");
        View bar = player.findViewById(R.id.player_title_container);
        tap();  // hides
        tap();  // shows
        assertEquals(1f, bar.getAlpha(), 0);
        host.run(5500);
        assertEquals(0f, bar.getAlpha(), 0);
        tap();
        assertEquals(1f, bar.getAlpha(), 0);
    }

    @Test
    public void aFrameTheDecoderStillHoldsIsNotRecycledByTheNext() throws Exception {
        open(1, "REC_2026_12_01_10_00_00_F.MP4");
        DrawSurfaceView view = player.findViewById(R.id.ffmpeg_video);
        Bitmap first = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, false);
        view.Draw(first, 0);
        view.Draw(Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888), 1);
        assertFalse(first.isRecycled());
    }

    /** Opens the player on these files of the camera's driving list, asking for the one with this index. */
    private void open(int index, String... files) throws Exception {
        host = new Host("F770");
        StringBuilder lines = new StringBuilder();
        for (String f : files) {
            lines.append("D:\\cont_rec\\").append(f).append('\n');
        }
        ArrayList<ListItem> list = new ArrayList<>();
        for (AmbaFile f : AmbaFile.parseList(lines.toString().getBytes())) {
            list.add(ListItem.newItem(f));
        }
        host.start(new Intent(host.app, VideoPlayerActivity.class)
                .putExtra(VideoPlayerActivity.REC_ITEM_LIST, list)
                .putExtra(VideoPlayerActivity.VIDEO_INDEX, index));
        player = (VideoPlayerActivity) host.top();
    }

    private String title() {
        return ((TextView) player.findViewById(R.id.player_title)).getText().toString();
    }

    /** A single tap on the picture, then time for the tap to be told from a double tap and for the controls to move. */
    private void tap() {
        View picture = player.findViewById(R.id.ffmpeg_video);
        long t = SystemClock.uptimeMillis();
        picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        host.run(1000);
    }
}

/*
 * Robolectric tests that write two recordings into the simulated camera card's "dualsave" folder,
 * open the dual-save screen from the side menu, and drive its copy and delete-all rows. open()
 * assigns host and main, so each test calls it first, and tearDown stops that host after the test.
 * work() walks one action from the row tap through the confirm dialog and the progress dialog to
 * the completion message. row() and enabled() read the preference list as its adapter draws it.
 */
package com.jaltato.dashcam.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltato.dashcam.Host;
import com.jaltato.dashcam.R;
import com.jaltato.dashcam.activity.MainActivity;
import com.jaltato.dashcam.common.dialog.ProgressDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** Dual-save screen: the camera's count, copy to the card, delete all. */
@RunWith(RobolectricTestRunner.class)
public class ManageDualsaveFragTest {
    /**
     * The two names written into dualsave before launch; the copy test looks for both under
     * evt_rec and under dualsave.
     */
    private static final String A = "EVT_2026_12_01_10_00_00_F.MP4", B = "EVT_2026_12_02_10_00_00_R.MP4";
    /**
     * Row labels in the order enabled() reports them, which is the order of the expected boolean
     * arrays.
     */
    private static final int[] ROWS = {R.string.pref_name_dualsave_list, R.string.pref_name_dualsave_copy, R.string.pref_name_dualsave_delete};
    private Host host;
    private MainActivity main;

    /**
     * Every test calls open() first, which is where host is assigned.
     */
    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void copyPutsTheDualSaveRecordingsOnTheCard() throws Exception {
        open("F770");
        // The list row's sub-text carries the camera's count, so two seeded files read "2 files".
        assertEquals("2 files", row(R.string.pref_name_dualsave_list));
        // While the camera holds recordings, all three rows (list, copy, delete) take taps.
        assertArrayEquals(new boolean[]{true, true, true}, enabled());

        work(R.string.pref_name_dualsave_copy, R.string.msg_dualsave_copy_confirm, R.string.msg_dualsave_copying,
                R.string.msg_dualsave_copy_complete);
        // Copying adds each file to evt_rec and leaves the source in dualsave.
        for (String name : new String[]{A, B}) {
            assertTrue(name, new File(host.card, "evt_rec/" + name).isFile());
            assertTrue(name, new File(host.card, "dualsave/" + name).isFile());
        }
    }

    @Test
    public void deleteAllEmptiesTheDualSaveMemoryAndDisablesTheRows() throws Exception {
        open("IB01");
        work(R.string.pref_name_dualsave_delete, R.string.msg_dualsave_delete_confirm, R.string.msg_dualsave_deleting,
                R.string.msg_dualsave_delete_complete);
        // After delete-all the dualsave folder still exists on the card but holds nothing.
        assertEquals(0, new File(host.card, "dualsave").list().length);
        // The count row refreshes after the camera answers, so the test polls instead of asserting
        // at once.
        host.assertWaitFor("the count 0", () -> "0 files".equals(row(R.string.pref_name_dualsave_list)));
        // With zero files even the list row is disabled, not just copy and delete.
        assertArrayEquals(new boolean[]{false, false, false}, enabled());
    }

    // ---- helpers ----

    /** The row, its confirm dialog, the progress while the camera works, the completion message. */
    private void work(int rowLabel, int confirmText, int progressText, int completeText) {
        host.clickPrefRow(rowLabel);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(text(confirmText), RecordingScreens.text(confirm, R.id.tv_main_text));
        // popup_btn_2 confirms; popup_btn_1 is the cancel button, as the memory card test uses it.
        confirm.findViewById(R.id.popup_btn_2).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The newest dialog must now be a showing ProgressDialog, which proves progress appears
        // before the camera finishes.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals(text(progressText), RecordingScreens.text(progress, R.id.tv_main_text));
        host.assertWaitFor("the completion message", () -> Host.showing(text(completeText)) != null);
        // By the time the completion message shows, the progress dialog has been closed.
        assertFalse(progress.isShowing());
    }

    private void open(String model) throws Exception {
        host = new Host(model);
        for (String name : new String[]{A, B}) {
            // The files go onto the card before launch so the camera has them when the app
            // connects; 100 zero bytes are enough.
            Files.write(new File(host.card, "dualsave/" + name).toPath(), new byte[100]);
        }
        main = (MainActivity) host.launch();
        host.menu(R.string.menu_dualsave_manage);
        // Both conditions are needed: the fragment can be in place before its count row has text.
        host.assertWaitFor("the dual-save screen and its count", () -> main.getFragmentManager().findFragmentById(R.id.frag_main) instanceof ManageDualsaveFrag
                && row(R.string.pref_name_dualsave_list) != null);
    }

    private boolean[] enabled() {
        ListView lv = main.findViewById(R.id.lv_listview);
        boolean[] on = new boolean[ROWS.length];
        // prefRow maps a label to its adapter position, and enabled state is read from the adapter
        // rather than from a drawn view.
        for (int i = 0; i < ROWS.length; i++) on[i] = lv.getAdapter().isEnabled(host.prefRow(ROWS[i]));
        return on;
    }

    /** The count the list row shows, null while it shows none. */
    private String row(int label) {
        ListView lv = main.findViewById(R.id.lv_listview);
        // The list view is absent until the screen inflates; null keeps the caller's wait polling.
        if (lv == null) return null;
        TextView t = lv.getAdapter().getView(host.prefRow(label), null, lv).findViewById(R.id.pref_sub_text);
        // A hidden or blank sub-text counts as no count, so open() does not pass on an empty row.
        return t.getVisibility() == View.VISIBLE && t.getText().length() > 0 ? t.getText().toString() : null;
    }

    private String text(int res) {
        return host.app.getString(res);
    }
}

/*
 * Robolectric tests of the memory card screen: the partition-type dialog, format, and the
 * overwrite checklist, each checked on models that show different choices. A test builds a Host
 * for one model, launches MainActivity and reaches the screen through openMemoryScreen(). The
 * result is judged in two ways: by parsing the camera's SETTING/setup.cfg back from the simulated
 * card with cameraSetting(), and by reopening the screen to see the saved choice. Before the file
 * is read, assertWaitForApplied() waits for the "config applied" toast and a ready camera
 * connection.
 */
package com.jaltato.dashcam.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltato.dashcam.Host;
import com.jaltato.dashcam.R;
import com.jaltato.dashcam.activity.MainActivity;
import com.jaltato.dashcam.adapter.PopupListAdapter;
import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.amba.core.AmbaSetting;
import com.jaltato.dashcam.common.dialog.ListDialog;
import com.jaltato.dashcam.common.dialog.MessageDialog;
import com.jaltato.dashcam.common.dialog.PartitionDialog;
import com.jaltato.dashcam.common.dialog.ProgressDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Memory card screen: partition (per model), format, overwrite choices (per model). */
@RunWith(RobolectricTestRunner.class)
public class ManageMemFragTest {
    /**
     * One bar view per share of a partition type's distribution; BARS[b] is drawn for share[b].
     */
    private static final int[] BARS = {R.id.iv_partition_graph_1, R.id.iv_partition_graph_2, R.id.iv_partition_graph_3,
            R.id.iv_partition_graph_4, R.id.iv_partition_graph_5};
    private Host host;
    private MainActivity main;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void partitionDialogSavesTheNormalModelsType() throws Exception {
        // F770 offers three types; picking the third (index 2) must store partition type 3.
        partition("F770", new String[]{"Type A (Recommended)", "Type B", "Type C"}, 2, 3);
    }

    @Test
    public void partitionDialogSavesTheIb01sOwnType() throws Exception {
        // IB01 offers its own two types; picking the second (index 1) must store 2.
        partition("IB01", new String[]{"Continuous first", "Event first"}, 1, 2);
    }

    @Test
    public void formatEmptiesTheCardAfterTheConfirmDialog() throws Exception {
        open("F770");
        // One file in the continuous folder and one in the event folder, so format is seen to
        // clear more than one folder.
        File rec = recording("cont_rec", "REC_2026_12_01_10_00_00_F.MP4");
        File evt = recording("evt_rec", "EVT_2026_12_01_10_00_00_F.MP4");

        host.clickPrefRow(R.string.pref_name_memory_format);
        MessageDialog confirm = (MessageDialog) ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.msg_format_confirm), RecordingScreens.text(confirm, R.id.tv_main_text));
        // The host runs for 500 ms after cancelling, so a format started by mistake would have had
        // time to delete the file.
        confirm.findViewById(R.id.popup_btn_1).performClick();  // cancel: nothing happens
        host.run(500);
        assertTrue(rec.exists());

        host.clickPrefRow(R.string.pref_name_memory_format);
        // This time popup_btn_2 confirms the format.
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_btn_2).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        host.assertWaitFor("the completion message", () -> Host.showing(text(R.string.msg_format_completed)) != null);
        assertFalse(progress.isShowing());
        assertFalse(rec.exists());
        assertFalse(evt.exists());
        // Every recording folder must still exist after the format, or list() would return null,
        // and each must be empty, including the three that were never seeded.
        for (String folder : new String[]{"cont_rec", "evt_rec", "manual_rec", "parking_rec", "motion_rec"}) {
            assertEquals(folder, 0, new File(host.card, folder).list().length);
        }
    }

    @Test
    public void overwriteDialogSavesTheCheckedTypesWithParkingRows() throws Exception {
        open("F770");
        // F770 lists five rows, the first a fixed "always" row, and all start checked.
        ListDialog dlg = overwriteDialog(new String[]{"Driving recordings (always)", "Driving events",
                "Parking recordings", "Parking events", "Manual recordings"}, new boolean[]{true, true, true, true, true});
        clickItem(dlg, 1);  // driving events off
        clickItem(dlg, 2);  // parking recordings off
        // Tapping the fixed row leaves it checked, which the reopened dialog below confirms.
        clickItem(dlg, 0);  // the fixed row does not change
        submitAndWait(dlg);
        AmbaSetting s = cameraSetting();
        // The expected values follow the taps: driving events off gives cevent 0, parking
        // recordings off gives motion 0, and parking events (prevent) and manual stay 1.
        assertArrayEquals(new int[]{0, 0, 1, 1}, new int[]{s.get_record_cevent_overwrite(),
                s.get_record_motion_overwrite(), s.get_record_prevent_overwrite(), s.get_record_manual_overwrite()});

        // The reopened dialog must show rows 1 and 2 unchecked and the rest checked, read back
        // from the saved setting.
        openMemoryScreen();  // coming back shows the saved choices
        overwriteDialog(new String[]{"Driving recordings (always)", "Driving events",
                "Parking recordings", "Parking events", "Manual recordings"}, new boolean[]{true, false, false, true, true});
    }

    @Test
    public void overwriteDialogOfAModelWithoutParkingHasNoParkingRows() throws Exception {
        open("IB01");
        // Without parking the model lists three rows, so position 2 is the manual row here.
        ListDialog dlg = overwriteDialog(new String[]{"Driving recordings (always)", "Driving events", "Manual recordings"},
                new boolean[]{true, true, true});
        clickItem(dlg, 2);  // manual off
        submitAndWait(dlg);
        // Only manual was turned off, so driving events stays 1 and manual becomes 0.
        assertEquals(1, cameraSetting().get_record_cevent_overwrite());
        assertEquals(0, cameraSetting().get_record_manual_overwrite());
    }

    @Test
    public void choicesFollowTheJoinedCameraWhenAnotherModelWasJoinedLast() throws Exception {
        // the phone has known an F770, then joins an IB01 of newer firmware: IB01 is its recent model
        for (String model : new String[]{"F770", "IB01"}) {
            // Each model is launched and stopped in turn, so the app has joined both and the IB01
            // last.
            host = new Host(model);
            if (model.equals("IB01")) {
                // The IB01's setup file gets version 2.00.00 and is written back before launch, so
                // this camera reports the newer firmware.
                AmbaSetting s = cameraSetting();
                s.set_version("2.00.00");
                Files.write(new File(host.card, "SETTING/setup.cfg").toPath(), s.getBytes());
            }
            host.launch();
            host.stop();
        }
        // Joining the F770 again must show the F770's choices, not those of the model joined last.
        open("F770");
        host.clickPrefRow(R.string.pref_name_memory_partition_setting);
        LinearLayout list = ShadowDialog.getLatestDialog().findViewById(R.id.vg_partition_list);
        // Three rows are the F770's partition types; the IB01 would show two.
        assertEquals(3, list.getChildCount());
    }

    // ---- helpers ----

    private void partition(String model, String[] titles, int pick, int value) throws Exception {
        open(model);
        // Before any change, the row's lower text names the first type as the current one.
        assertEquals(titles[0], row(R.string.pref_name_memory_partition_setting, R.id.pref_lower_text));

        host.clickPrefRow(R.string.pref_name_memory_partition_setting);
        PartitionDialog dlg = (PartitionDialog) ShadowDialog.getLatestDialog();
        LinearLayout list = dlg.findViewById(R.id.vg_partition_list);
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.tv_label)).getText().toString());
            // Only the first type's checkbox starts checked, matching the row text above.
            assertEquals(i == 0, ((CheckBox) list.getChildAt(i).findViewById(R.id.chk_selected)).isChecked());
        }
        for (int i = 0; i < titles.length; i++) {  // each type's bars are in proportion to its shares
            // Selecting a type redraws the five bars for its distribution.
            list.getChildAt(i).performClick();
            float[] share = dlg.items[i].distribution;
            float max = 0;
            // The largest share sets the full bar width of 150 dp. For example, shares 0.5 and
            // 0.25 give bars of 150 dp and 75 dp, so width / (150 × density) must equal share /
            // max within 0.01. Zero shares are not checked.
            for (float f : share) max = Math.max(max, f);
            for (int b = 0; b < BARS.length; b++) {
                if (share[b] > 0) assertEquals(titles[i] + " bar " + b, share[b] / max,
                        dlg.findViewById(BARS[b]).getLayoutParams().width / (150 * main.getResources().getDisplayMetrics().density), 0.01);
            }
        }
        list.getChildAt(pick).performClick();
        dlg.findViewById(R.id.popup_btn_2).performClick();
        assertWaitForApplied();
        // The stored value is read from setup.cfg on the card, not from the app's memory.
        assertEquals(value, cameraSetting().get_partition_type());

        openMemoryScreen();  // coming back shows the saved type
        assertEquals(titles[pick], row(R.string.pref_name_memory_partition_setting, R.id.pref_lower_text));
    }

    private ListDialog overwriteDialog(String[] labels, boolean[] checked) {
        host.clickPrefRow(R.string.pref_name_memory_overwrite);
        ListDialog dlg = (ListDialog) ShadowDialog.getLatestDialog();
        ListView lv = dlg.findViewById(R.id.lv_popup_list);
        List<String> shown = new ArrayList<>();
        // The array is sized from the adapter, so a model with fewer rows makes the label
        // comparison fail, not the indexing.
        boolean[] on = new boolean[lv.getAdapter().getCount()];
        for (int i = 0; i < on.length; i++) {
            // Labels and checks come from the adapter's item objects, not from drawn views.
            PopupListAdapter.PopupListItem item = (PopupListAdapter.PopupListItem) lv.getAdapter().getItem(i);
            shown.add(item.mainText);
            on[i] = item.isChecked;
        }
        assertEquals(List.of(labels), shown);
        assertArrayEquals(checked, on);
        return dlg;
    }

    private void clickItem(ListDialog dlg, int position) {
        ListView lv = dlg.findViewById(R.id.lv_popup_list);
        // The click passes a freshly drawn view for the row, with the position doubling as the id.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
    }

    private void submitAndWait(ListDialog dlg) {
        dlg.findViewById(R.id.popup_btn_2).performClick();
        assertWaitForApplied();
    }

    private void assertWaitForApplied() {
        // The toast alone is not enough: the connection must also be ready before setup.cfg is
        // read.
        host.assertWaitFor("the settings applied", () -> text(R.string.msg_config_applied).equals(ShadowToast.getTextOfLatestToast())
                && AmbaConnection.getInstance().isReady());
    }

    private void open(String model) throws Exception {
        host = new Host(model);
        main = (MainActivity) host.launch();
        openMemoryScreen();
    }

    private void openMemoryScreen() {
        // The current screen's view is kept so the wait below needs a new view. Reopening while
        // already on this screen then still proves a fresh screen showing the saved values.
        View before = main.getFragmentManager().findFragmentById(R.id.frag_main).getView();
        host.menu(R.string.menu_mem_mamage);
        host.assertWaitFor("the memory card screen", () -> main.getFragmentManager().findFragmentById(R.id.frag_main) instanceof ManageMemFrag
                && main.getFragmentManager().findFragmentById(R.id.frag_main).isResumed()
                && main.getFragmentManager().findFragmentById(R.id.frag_main).getView() != before);
    }

    /** The text a row shows in the given view, as the list draws it. */
    private String row(int label, int viewId) {
        ListView lv = main.findViewById(R.id.lv_listview);
        View v = lv.getAdapter().getView(host.prefRow(label), null, lv);
        TextView t = v.findViewById(viewId);
        // A hidden view reads as null, so a caller can tell a row without that text from an empty
        // one.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    private AmbaSetting cameraSetting() throws Exception {
        // The setting is parsed from the bytes the camera side holds on the card.
        return new AmbaSetting(Files.readAllBytes(new File(host.card, "SETTING/setup.cfg").toPath()));
    }

    private File recording(String folder, String name) throws Exception {
        File f = new File(new File(host.card, folder), name);
        // Files.write does not create parent folders, so the folder must already exist on the
        // card.
        Files.write(f.toPath(), new byte[100]);
        return f;
    }

    private String text(int res) {
        return host.app.getString(res);
    }
}

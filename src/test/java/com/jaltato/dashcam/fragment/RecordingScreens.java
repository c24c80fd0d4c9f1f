package com.jaltato.dashcam.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.app.Fragment;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltato.dashcam.Host;
import com.jaltato.dashcam.R;
import com.jaltato.dashcam.activity.MainActivity;
import com.jaltato.dashcam.adapter.PopupListAdapter;
import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.amba.core.AmbaFile;
import com.jaltato.dashcam.amba.protocol.Enums;
import com.jaltato.dashcam.model.menu.MenuSet;

import org.junit.After;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** What the recording tests share: recordings on the card, and the side menu, lists, row menus and dialogs as a user works them. */
abstract class RecordingScreens {
    static final int BIG = 1024 * 1024 + 4321;  // over 1 MiB: the app writes such a download to the phone's folder
    static final String DAY1 = "Tue, 1 Dec 2026", DAY2 = "Wed, 2 Dec 2026";

    Host host;
    MainActivity main;
    private Adapter scratchOf;
    private View scratch;

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    static byte[] mp4(int size, long seed) {
        return mp4(size, seed, 65);
    }

    /** A minimal MP4 of the given size: ftyp, moov (mvhd of these seconds, a 1920x1080 video trak), then an mdat of seeded bytes. */
    static byte[] mp4(int size, long seed, int seconds) {
        ByteBuffer b = ByteBuffer.allocate(size);
        b.putInt(20).put(ascii("ftypisom")).putInt(0).put(ascii("isom"));
        int hdlr = 8 + 25, mdia = 8 + hdlr, tkhd = 8 + 84, trak = 8 + tkhd + mdia, mvhd = 8 + 100;
        b.putInt(8 + mvhd + trak).put(ascii("moov"));
        int p = b.position();
        b.putInt(mvhd).put(ascii("mvhd")).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(seconds * 1000);  // timescale, duration
        b.position(p + mvhd);
        b.putInt(trak).put(ascii("trak"));
        p = b.position();
        b.putInt(tkhd).put(ascii("tkhd"));
        b.position(p + 8 + 76);
        b.putInt(1920 << 16).putInt(1080 << 16);  // width, height (16.16)
        b.putInt(mdia).put(ascii("mdia"));
        p = b.position();
        b.putInt(hdlr).put(ascii("hdlr")).putInt(0).putInt(0).put(ascii("vide"));
        b.position(p + hdlr);
        byte[] rest = new byte[b.remaining() - 8];
        new Random(seed).nextBytes(rest);
        b.putInt(rest.length + 8).put(ascii("mdat")).put(rest);
        return b.array();
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** A recording in the card's folder for its type. */
    File rec(String folder, String name, int size) throws Exception {
        return rec(folder, name, size, 65);
    }

    File rec(String folder, String name, int size, int seconds) throws Exception {
        File f = new File(host.card, folder + "/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), mp4(size, name.hashCode(), seconds));
        return f;
    }

    /** The phone's download folder, <external storage>/DashCam/. */
    static File phoneFolder() {
        return new File(AmbaFile.getLocalSaveDirectory());
    }

    /** Where the phone keeps a download of this camera file. */
    static File phone(File cameraFile) {
        return new File(phoneFolder(), cameraFile.getName());
    }

    void launch() {
        launch(1 << 20);
    }

    /** Starts the app with this many free 4 KiB blocks on the phone's storage. */
    void launch(int freeBlocks) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, freeBlocks, freeBlocks);
        main = (MainActivity) host.launch();
    }

    boolean ready() {
        AmbaConnection c = AmbaConnection.getInstance();
        return c.getConnectionState() != Enums.AmbaConnectionState.Connected || c.isReady();
    }

    List<String> menuLabels() {
        ListView m = main.findViewById(R.id.menu_listview);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < m.getAdapter().getCount(); i++) {
            labels.add(main.getString(((MenuSet.MenuItem) m.getAdapter().getItem(i)).labelResId));
        }
        return labels;
    }

    /** Taps the side menu's row with this label. */
    void menu(int label) {
        host.menu(label);
        host.run(200);
    }

    /** The view of the screen under the title bar. */
    View content() {
        Fragment f = main.getFragmentManager().findFragmentById(R.id.frag_main);
        return f == null ? null : f.getView();
    }

    ListView list() {
        View v = content();
        return v == null ? null : v.findViewById(R.id.lv_rec_list);
    }

    View emptyView() {
        View v = content();
        ViewGroup box = v == null ? null : v.findViewById(R.id.lv_rec_list_container);
        return box == null ? null : box.getChildAt(1);
    }

    /** The list's row at pos, drawn by its adapter (into one reused view, as a ListView recycles). */
    View row(int pos) {
        ListView l = list();
        if (scratchOf != l.getAdapter()) {
            scratchOf = l.getAdapter();
            scratch = null;
        }
        scratch = l.getAdapter().getView(pos, scratch, l);
        return scratch;
    }

    /** What the list shows: date headers and the recordings' times. */
    List<String> rows() {
        List<String> out = new ArrayList<>();
        ListView l = list();
        for (int i = 0; l != null && i < l.getAdapter().getCount(); i++) {
            View v = row(i);
            boolean header = v.findViewById(R.id.ll_item_header).getVisibility() == View.VISIBLE;
            out.add(text(v, header ? R.id.item_header_title : R.id.tv_item_time));
        }
        return out;
    }

    void expectRows(String... expected) {
        List<String> e = Arrays.asList(expected);
        host.waitFor(() -> ready() && e.equals(rows()), 20000);
        assertEquals(e, rows());
    }

    int pos(String time) {
        List<String> r = rows();
        assertTrue(time + " in " + r, r.contains(time));
        return r.indexOf(time);
    }

    void tap(String time) {
        int p = pos(time);
        list().performItemClick(row(p), p, 0);
        host.run(100);
    }

    /** Downloaded rows show their time in blue. */
    boolean downloaded(String time) {
        return ((TextView) row(pos(time)).findViewById(R.id.tv_item_time)).getCurrentTextColor() == 0xff73b8e5;
    }

    /** The row's menu button, then the row menu's item with this label. */
    void rowMenu(String time, int label) {
        row(pos(time)).findViewById(R.id.btn_item_menu).performClick();
        String wanted = main.getString(label);
        ListView l = dialog().findViewById(R.id.lv_popup_list);
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            if (wanted.equals(((PopupListAdapter.PopupListItem) l.getAdapter().getItem(i)).mainText)) {
                l.performItemClick(l.getAdapter().getView(i, null, l), i, 0);
                host.run(100);
                return;
            }
        }
        fail("no row menu item " + wanted);
    }

    /** A title bar button: btn_titlebar_right2 is edit, then trash in edit mode; btn_titlebar_right1 is copy. */
    void title(int button) {
        main.findViewById(button).performClick();
        host.run(100);
    }

    Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The confirm dialog says this; its OK button is pressed. */
    void confirm(String message) {
        assertEquals(message, text(dialog(), R.id.tv_main_text));
        ShadowToast.reset();
        dialog().findViewById(R.id.popup_btn_2).performClick();
    }

    void awaitToast(String text) {
        host.assertWaitFor("toast " + text, () -> ShadowToast.showedToast(text));
    }

    static String text(Dialog d, int id) {
        TextView v = d == null ? null : d.findViewById(id);
        return v == null ? null : String.valueOf(v.getText());
    }

    static String text(View v, int id) {
        return String.valueOf(((TextView) v.findViewById(id)).getText());
    }
}

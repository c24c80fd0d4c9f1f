package com.jaltato.dashcam.fragment.tiger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.app.Fragment;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltato.dashcam.Host;
import com.jaltato.dashcam.R;
import com.jaltato.dashcam.activity.MainActivity;
import com.jaltato.dashcam.adapter.PopupListAdapter;
import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.amba.core.AmbaSetting;
import com.jaltato.dashcam.common.dialog.MessageDialog;
import com.jaltato.dashcam.common.widget.CheckPreference;
import com.jaltato.dashcam.common.widget.StepSelect;
import com.jaltato.dashcam.data.PrefListItem;
import com.jaltato.dashcam.fragment.BlackboxSettingFrag;

import org.junit.After;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** A user on the settings screens reached from the side menu's settings row, and the stand-in's setup.cfg. */
abstract class SettingsScreens {
    Host host;
    MainActivity main;

    @After
    public void tearDown() {
        host.stop();
    }

    /** Launches the app on the host's camera and opens the side menu's settings row. */
    void settings() {
        main = (MainActivity) host.launch();
        host.menu(R.string.menu_blackbox_setting);
        host.assertWaitFor("the settings list", () -> top() instanceof BlackboxSettingFrag);
    }

    /** Taps the settings list's row with this title and waits for its screen. */
    void open(int title) {
        ListView list = top().getView().findViewById(R.id.lv_listview);
        click(list, indexOf(list.getAdapter(), o -> ((PrefListItem) o).mMainText.equals(str(title))));
        host.assertWaitFor("the screen " + str(title), () -> top() instanceof TigerConfigSubFragment
                && AmbaConnection.getInstance().isReady());
    }

    /** The title bar's back button: saves and returns to the settings list. */
    void back() {
        main.findViewById(R.id.btn_titlebar_left).performClick();
        host.assertWaitFor("the settings list after saving", () -> top() instanceof BlackboxSettingFrag
                && AmbaConnection.getInstance().isReady());
    }

    List<String> rows() {
        ListView list = top().getView().findViewById(R.id.lv_listview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((PrefListItem) list.getAdapter().getItem(i)).mMainText);
        }
        return rows;
    }

    /** Taps a selector row, picks the entry with this text in its dialog and confirms. */
    void choose(int selector, String entry) {
        view(selector).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d.findViewById(R.id.lv_popup_list);
        click(list, indexOf(list.getAdapter(), o -> ((PopupListAdapter.PopupListItem) o).mainText.equals(entry)));
        d.findViewById(R.id.popup_btn_2).performClick();
        host.run(100);
    }

    /** Checks the showing message dialog's text and taps one of its buttons. */
    void answer(int message, int button) {
        assertEquals(str(message), message());
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        host.run(100);
    }

    /** The showing message dialog's text, "" while none shows. */
    String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof MessageDialog && d.isShowing()
                ? ((TextView) d.findViewById(R.id.tv_main_text)).getText().toString() : "";
    }

    void step(int stepSelect, int button) {
        view(stepSelect).findViewById(button).performClick();
    }

    String sub(int selector) {
        return ((TextView) view(selector).findViewById(R.id.tv_sub_text)).getText().toString();
    }

    int progress(int stepSelect) {
        return ((StepSelect) view(stepSelect)).getProgress();
    }

    boolean checked(int checkPreference) {
        return ((CheckPreference) view(checkPreference)).isChecked();
    }

    View view(int id) {
        return top().getView().findViewById(id);
    }

    Fragment top() {
        return main.getFragmentManager().findFragmentById(R.id.frag_main);
    }

    void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        host.run(300);
    }

    static int indexOf(Adapter adapter, Predicate<Object> match) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (match.test(adapter.getItem(i))) {
                return i;
            }
        }
        fail("no such row");
        return -1;
    }

    String str(int id) {
        return main.getString(id);
    }

    String[] arr(int id) {
        return main.getResources().getStringArray(id);
    }

    File setupCfg() {
        return new File(host.card, "SETTING/setup.cfg");
    }

    /** The stand-in's setup.cfg as the app reads it. */
    AmbaSetting card() throws Exception {
        return new AmbaSetting(Files.readAllBytes(setupCfg().toPath()));
    }
}

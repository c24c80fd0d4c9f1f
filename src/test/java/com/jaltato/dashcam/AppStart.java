package com.jaltato.dashcam;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltato.dashcam.amba.core.AmbaConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: the camera stand-in on the card folder -Dcard (model -Dmodel, default F770), the app
 * launched from its manifest until it has connected and its screen has settled; then it prints
 * what the screen shows and, with Robolectric's native graphics, saves it as target/screen.png.
 * Not a *Test, so `mvn test` skips it:
 *   mvn -B -q test -Dtest=AppStart -Dcard=/path/to/card [-Dmodel=X350] [-Drobolectric.graphicsMode=NATIVE]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        String card = System.getProperty("card");
        assertNotNull("give the card folder: -Dcard=/path/to/card", card);
        Host host = new Host(new File(card), System.getProperty("model", "F770"));
        try {
            host.launch();
            // settled: the first list has come in and the side menu has slid open
            host.waitFor(() -> AmbaConnection.getInstance().isReady(), 20000);
            host.run(2000);
            Activity screen = host.top();
            System.out.println(describe(screen));
            // Robolectric draws only with its native graphics (Linux x86-64, macOS, Windows).
            if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
                File png = new File("target/screen.png");
                save(screen, png);
                System.out.println("saved " + png.getAbsolutePath());
            }
        } finally {
            host.stop();
        }
    }

    private static String describe(Activity screen) {
        StringBuilder sb = new StringBuilder("==== screen ====\n");
        sb.append("activity: ").append(screen.getClass().getSimpleName()).append('\n');
        TextView title = screen.findViewById(R.id.tv_titlebar);
        sb.append("title: ").append(title == null ? "" : title.getText()).append('\n');
        TextView connection = screen.findViewById(R.id.connectionTypeText);
        if (connection != null) {
            sb.append("side menu: ").append(connection.getText()).append('\n');
        }
        rows(sb, "  ", screen.findViewById(R.id.menu_listview));
        sb.append("list:\n");
        rows(sb, "  ", screen.findViewById(R.id.lv_rec_list));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                sb.append("dialog: ").append(String.join(" | ", texts(d.getWindow().getDecorView()))).append('\n');
            }
        }
        return sb.toString();
    }

    private static void rows(StringBuilder sb, String indent, View view) {
        if (!(view instanceof ListView)) {
            return;
        }
        ListView list = (ListView) view;
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            sb.append(indent).append(String.join(" | ", texts(adapter.getView(i, null, list)))).append('\n');
        }
    }

    /** The texts a view shows, in layout order. */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(texts(group.getChildAt(i)));
            }
        }
        return out;
    }

    private static void save(Activity screen, File png) throws Exception {
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

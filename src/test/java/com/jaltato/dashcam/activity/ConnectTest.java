package com.jaltato.dashcam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.jaltato.dashcam.Host;
import com.jaltato.dashcam.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private Host host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void launcherConnectsAndMainShowsTheDriveRecordings() throws Exception {
        host = new Host("F770");
        File dir = new File(host.card, "cont_rec");
        dir.mkdirs();
        Files.write(new File(dir, "REC_2026_12_01_10_00_00_F.MP4").toPath(), new byte[100]);
        Files.write(new File(dir, "REC_2026_12_02_10_00_00_F.MP4").toPath(), new byte[100]);

        MainActivity main = (MainActivity) host.launch();
        ListView list = main.findViewById(R.id.lv_rec_list);
        // two date headers, each over its recording
        host.assertWaitFor("the card's two recordings", () -> list.getAdapter().getCount() == 4);
    }
}

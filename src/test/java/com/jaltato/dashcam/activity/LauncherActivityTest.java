package com.jaltato.dashcam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jaltato.dashcam.DashCamApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Test
    public void appStartsFromItsManifestAndShowsTheLauncher() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof DashCamApplication);
        // setup runs create, start and resume. The pause, stop and destroy at the end unwind them
        // in reverse.
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        Activity launcher = controller.get();
        assertNotNull(launcher.findViewById(android.R.id.content));
        assertEquals("com.jaltato.dashcam", launcher.getPackageName());
        // no connection listener stays behind for later tests
        controller.pause().stop().destroy();
    }
}

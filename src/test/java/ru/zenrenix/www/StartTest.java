/*
 * Checks the launcher's start: taking MainAct through its lifecycle must register it with Core and
 * start TMService and the parks screen.
 */
package ru.zenrenix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.service.TMService;
import ru.zenrenix.www.ui.MainAct;

/** The start: the launcher registers with Core, starts the service and opens the parks screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensTheParksScreen() {
        // setup takes the activity to the resumed state, so its registration and both starts have
        // run before the checks.
        MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();

        assertSame(main, Core.getMainActivity());
        assertSame(main, Core.getMainContext());
        // Robolectric records started services and activities without running them, and the shadow
        // hands back the next one recorded.
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(TMService.class.getName(), service.getComponent().getClassName());
        Intent screen = shadowOf(main).getNextStartedActivity();
        assertEquals(ParkListAct.class.getName(), screen.getComponent().getClassName());
    }
}

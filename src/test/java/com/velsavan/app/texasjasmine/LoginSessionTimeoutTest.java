/*
 * Checks the idle session timeout with Robolectric's paused main looper, whose clock the test
 * moves forward. The screen-off broadcast first pauses ScanEngine2. The activity is stopped and
 * restarted around each wait. After three hours less a minute it resumes without the
 * session-expired toast and stays open. After three hours and a minute it shows that toast, starts
 * TorvoVia with clear-top and single-top flags and finishes.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.velsavan.appserver.AppServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Leaving the app (screen off) and coming back. The app reads the time with System.currentTimeMillis:
 * its package is instrumented here so that it reads the host's clock, which the test moves on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.velsavan.app.texasjasmine")
public class LoginSessionTimeoutTest {
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        AppFlow.newProcess();
        server = AppServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void backAfterMoreThanThreeHoursTheSessionExpiresAndTheAppStartsAgain() throws Exception {
        TorvoVia login = AppFlow.typeAndSignIn("demo@example.com", "Demo123!");
        ActivityController<MainActivities> main = Robolectric.buildActivity(MainActivities.class, AppFlow.nextStarted(login)).setup();
        AppFlow.pickService(main.get(), "Check-in");
        assertFalse(ScanEngine2.instance.paused);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Broadcast receivers run on the main looper, so it is idled before the paused flag is
        // read.
        ShadowLooper.idleMainLooper();
        assertTrue(ScanEngine2.instance.paused);
        main.pause().stop();
        // Moves the clock 2 h 59 min forward and runs whatever became due in that span, one minute
        // short of the three-hour limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3).minusMinutes(1));
        main.restart().start().resume();
        // Two more seconds let the checks and toasts posted on resume run before the toast is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String expired = login.getString(R.string.global_session_expired);
        // There may be no toast at all; the check only rules out the expired text.
        assertNotEquals(expired, ShadowToast.getTextOfLatestToast());
        assertFalse(main.get().isFinishing());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        main.pause().stop();
        // Moves the clock 3 h 1 min forward, one minute past the limit, so this resume takes the
        // expired path.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3).plusMinutes(1));
        main.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(expired, ShadowToast.getTextOfLatestToast());
        Intent restart = shadowOf((Activity) main.get()).getNextStartedActivity();
        // Other activities may be started first, so started intents are read in order until the
        // one for TorvoVia.
        while (restart != null && restart.getComponent() != null && !TorvoVia.class.getName().equals(restart.getComponent().getClassName())) {
            restart = shadowOf((Activity) main.get()).getNextStartedActivity();
        }
        // CLEAR_TOP removes the activities above an existing sign-in screen, and SINGLE_TOP gives
        // that instance the intent rather than a new copy.
        assertNotEquals(0, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertNotEquals(0, restart.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP);
        assertTrue(main.get().isFinishing());
    }
}

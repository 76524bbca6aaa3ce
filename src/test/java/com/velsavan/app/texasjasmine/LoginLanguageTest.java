package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.velsavan.appserver.AppServer;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings tab's language picker restarts the app in the chosen language. */
@RunWith(RobolectricTestRunner.class)
public class LoginLanguageTest {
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

    /** Signs in, picks a language in the settings tab and opens the sign-in screen the app restarts with. */
    private static TorvoVia restartIn(String language) throws Exception {
        AppFlow.forgetStarted();
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Check-in");
        OptionsActivity options = AppFlow.tab(main, "settings");
        options.findViewById(R.id.optionsLanguageHeaderText).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> names = Arrays.asList(shadowOf(picker).getItems());
        shadowOf(picker).clickOnItem(names.indexOf(language));
        ShadowLooper.idleMainLooper();
        Intent restart = AppFlow.nextStarted(options);
        assertEquals(TorvoVia.class.getName(), restart.getComponent().getClassName());
        assertNotEquals(0, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return AppFlow.open(restart);
    }

    private static String language(TorvoVia screen) {
        return screen.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    @Test
    public void theAppRestartsInSpanishThenInTheSystemsLanguage() throws Exception {
        assertEquals("es", language(restartIn("Español")));
        assertEquals("en", language(restartIn("System Default")));
    }
}

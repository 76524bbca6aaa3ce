/*
 * Checks that a language change restarts the app into the sign-in screen in that language, whether
 * the user picks it in the settings tab or the server sets it for the account. Each test gets a
 * fresh process and its own AppServer, which is stopped afterwards. restartIn drives the whole
 * picker flow and opens the restarted screen. language and text read back the screen's first
 * locale and a field's visible text.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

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

/** The settings tab's language picker, and a language that the server sets, restart the app in that language. */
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
        // restartIn can run twice in one test, so intents started in an earlier round are dropped
        // before nextStarted is asked for the restart.
        AppFlow.forgetStarted();
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Check-in");
        OptionsActivity options = AppFlow.tab(main, "settings");
        options.findViewById(R.id.optionsLanguageHeaderText).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> names = Arrays.asList(shadowOf(picker).getItems());
        // The item is found by its shown label, so the test depends on the picker's labels as they
        // appear in the current language.
        shadowOf(picker).clickOnItem(names.indexOf(language));
        // Runs the click's posted work, so the restart intent exists before it is read.
        ShadowLooper.idleMainLooper();
        Intent restart = AppFlow.nextStarted(options);
        assertEquals(TorvoVia.class.getName(), restart.getComponent().getClassName());
        // The restart must clear the task, not stack a new sign-in screen on the old screens.
        assertNotEquals(0, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return AppFlow.open(restart);
    }

    private static String language(TorvoVia screen) {
        return screen.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    private static String text(TorvoVia screen, int id) {
        TextView view = screen.findViewById(id);
        // Falls back to the hint when the field is empty, since the username and password inputs
        // are empty here and show only their hints.
        return view.getText().length() > 0 ? view.getText().toString() : view.getHint().toString();
    }

    @Test
    public void theAppRestartsInSpanishThenInTheSystemsLanguage() throws Exception {
        TorvoVia spanish = restartIn("Español");
        assertEquals("es", language(spanish));
        assertEquals("Iniciar sesión", text(spanish, R.id.creadrSignInButton));
        assertEquals("Nombre de usuario", text(spanish, R.id.creadrUsernameInput));
        assertEquals("Contraseña", text(spanish, R.id.creadrPasswordInput));
        // The label of the "system" option is read from the Spanish screen, because the picker
        // shows it translated; choosing it returns to "en", the locale of the emulated system.
        assertEquals("en", language(restartIn(spanish.getString(R.string.settings_language_system))));
    }

    @Test
    public void aLanguageThatTheServerSetsIsAppliedAfterItsAlertAndAnAccountWithoutOneKeepsIt() throws Exception {
        server.define("account.1.language=fr");
        TorvoVia login = AppFlow.typeAndSignIn("demo@example.com", "Demo123!");
        // Even with the alert's negative button pressed, the app still restarts in the server's
        // language.
        AppFlow.alertShowing(login.getString(R.string.settings_language_change_note))
                .getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent restart = AppFlow.nextStarted(login);
        assertEquals(TorvoVia.class.getName(), restart.getComponent().getClassName());
        TorvoVia french = AppFlow.open(restart);
        assertEquals("fr", language(french));
        assertEquals("Se connecter", text(french, R.id.creadrSignInButton));

        // The second account has no language set on the server, so the French locale stays and is
        // not marked as remote.
        MainActivities main = AppFlow.signIn("limited@example.com", "Limit123!");
        assertEquals("fr", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertFalse(TorvoViaApp.localeManager.isRemoteLanguage());
    }
}

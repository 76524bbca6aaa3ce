/*
 * Checks the remember-me sign-in against a local AppServer. A sign-in with the auto-login box
 * ticked makes the next launch fill in the username and start MainActivities without a click.
 * Signing out from the settings tab finishes the tabs with R.id.refresh_services as their result,
 * and that result unticks the box. After a new process, the sign-in screen shows an unticked box,
 * an empty password and no request under way.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.velsavan.appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LoginRememberMeTest {
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        // Runs before the server starts, so each test begins from the state AppFlow.newProcess
        // gives; the test calls it again later to check what survives a restart.
        AppFlow.newProcess();
        server = AppServer.start();
    }

    @After
    public void stopServer() {
        // Each test starts its own AppServer, so it is stopped after every test, a failing one
        // included, before the next test starts another.
        server.stop();
    }

    @Test
    public void theNextStartSignsInByItselfUntilTheUserSignsOut() throws Exception {
        TorvoVia login = (TorvoVia) AppStart.launch();
        ((EditText) login.findViewById(R.id.creadrUsernameInput)).setText("demo@example.com");
        ((EditText) login.findViewById(R.id.creadrPasswordInput)).setText("Demo123!");
        // The box is ticked before the sign-in click, so the choice goes with this sign-in.
        login.findViewById(R.id.creadrAutoLoginCB).performClick();
        login.findViewById(R.id.creadrSignInButton).performClick();
        assertNotNull(AppFlow.nextStarted(login));

        // This second launch types nothing, so a filled username and a started MainActivities can
        // only come from the remembered sign-in.
        TorvoVia next = (TorvoVia) AppStart.launch();
        assertEquals("demo@example.com", ((EditText) next.findViewById(R.id.creadrUsernameInput)).getText().toString());
        Intent main = AppFlow.nextStarted(next);
        assertEquals(MainActivities.class.getName(), main.getComponent().getClassName());
        MainActivities tabs = AppFlow.open(main);

        AppFlow.pickService(tabs, "Check-in");
        OptionsActivity settings = AppFlow.tab(tabs, "settings");
        settings.findViewById(R.id.optionsSignInAs).performClick();
        // Confirming the warning with its positive button is what signs out; cancelling would
        // leave the tabs open.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog posted to the main looper before the test checks whether the
        // tabs are finishing.
        ShadowLooper.idleMainLooper();
        assertTrue(tabs.isFinishing());
        assertEquals(R.id.refresh_services, shadowOf((Activity) tabs).getResultCode());
        // Robolectric does not pass a finished activity's result back by itself, so the test hands
        // the tabs' result code to the sign-in screen, and that unticks the box.
        shadowOf(next).receiveResult(main, R.id.refresh_services, null);
        assertFalse(((CheckBox) next.findViewById(R.id.creadrAutoLoginCB)).isChecked());

        AppFlow.newProcess();
        TorvoVia afterSignOut = (TorvoVia) AppStart.launch();
        assertFalse(((CheckBox) afterSignOut.findViewById(R.id.creadrAutoLoginCB)).isChecked());
        assertEquals("", ((EditText) afterSignOut.findViewById(R.id.creadrPasswordInput)).getText().toString());
        // A null request shows that the fresh launch began no automatic sign-in.
        assertNull(afterSignOut.request);
    }
}

/*
 * Covers the registration form, reached both from the sign-in screen and from Learn More. fill
 * types the four fields and submits. signUp completes a successful registration, confirms the
 * success dialog and hands the form's result to the opener by hand, since Robolectric does not
 * deliver activity results on its own. assertSignedInAs checks that the sign-in screen then opened
 * the main screen as the new address. The last test walks through the form's own checks and the
 * refusal of a weak password.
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
public class LoginRegistrationTest {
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

    private static void fill(RegistrationActivity form, String email, String password, String retype, String company) {
        ((EditText) form.findViewById(R.id.regisUsername)).setText(email);
        ((EditText) form.findViewById(R.id.regisPassword)).setText(password);
        ((EditText) form.findViewById(R.id.regisPasswordRepeat)).setText(retype);
        ((EditText) form.findViewById(R.id.regisCompany)).setText(company);
        // Submits on every call, so each case in the checks test raises its own alert.
        form.findViewById(R.id.regisSubmitB).performClick();
    }

    /** Signs up on the form that {@code from} opened; OK on the success dialog returns its result. */
    private static Intent signUp(Activity from, String email) throws Exception {
        Intent opened = AppFlow.nextStarted(from);
        RegistrationActivity form = AppFlow.open(opened);
        fill(form, email, "Newpass1!", "Newpass1!", "New Co");
        // Blocks until the success alert with this exact text is showing.
        AlertDialog done = AppFlow.alertShowing("Your account has been created.");
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(form.isFinishing());
        // The result code is the submit button's id, not RESULT_OK, and the same value is passed
        // on below.
        assertEquals(R.id.regisSubmitB, shadowOf(form).getResultCode());
        // Calls the opener's result handling with the same intent that started the form, as the
        // system would.
        shadowOf(from).receiveResult(opened, R.id.regisSubmitB, shadowOf(form).getResultIntent());
        return opened;
    }

    private static void assertSignedInAs(TorvoVia login, String email) throws Exception {
        Intent main = AppFlow.nextStarted(login);
        assertEquals(MainActivities.class.getName(), main.getComponent().getClassName());
        // The new address is filled into the sign-in screen's username field.
        assertEquals(email, ((EditText) login.findViewById(R.id.creadrUsernameInput)).getText().toString());
        assertEquals(email, TorvoVia.session.currentSession.appId);
    }

    @Test
    public void registeringFromTheSignInScreenEndsSignedIn() throws Exception {
        TorvoVia login = (TorvoVia) AppStart.launch();
        login.findViewById(R.id.creadrRegisterButton).performClick();

        signUp(login, "new.user@example.com");

        assertSignedInAs(login, "new.user@example.com");
        // The account now exists on the server.
        assertNotNull(server.account("new.user@example.com"));
    }

    @Test
    public void registeringFromLearnMoreEndsSignedIn() throws Exception {
        TorvoVia login = (TorvoVia) AppStart.launch();
        login.findViewById(R.id.creadrLearnMoreButton).performClick();
        Intent learnMoreIntent = AppFlow.nextStarted(login);
        LearnMoreActivity learnMore = AppFlow.open(learnMoreIntent);
        learnMore.findViewById(R.id.creadrRegisterButton).performClick();

        signUp(learnMore, "other.user@example.com");
        assertTrue(learnMore.isFinishing());
        // From Learn More the result travels twice: the form answers Learn More, which finishes,
        // and then Learn More's own result code and intent are handed to the sign-in screen.
        shadowOf(login).receiveResult(learnMoreIntent, shadowOf(learnMore).getResultCode(), shadowOf(learnMore).getResultIntent());

        assertSignedInAs(login, "other.user@example.com");
    }

    @Test
    public void theFormsOwnChecksAndTheServersRefusalKeepTheUserOnTheForm() throws Exception {
        TorvoVia login = (TorvoVia) AppStart.launch();
        login.findViewById(R.id.creadrRegisterButton).performClick();
        RegistrationActivity form = AppFlow.open(AppFlow.nextStarted(login));
        // Each row breaks exactly one rule, so the expected alert in the last column does not
        // depend on the order of the form's checks.
        String[][] cases = {
                { "", "Newpass1!", "Newpass1!", "Co", form.getString(R.string.regis_error_email_missing) },
                { "a@example.com", "", "Newpass1!", "Co", form.getString(R.string.regis_error_password_missing) },
                { "a@example.com", "Newpass1!", "", "Co", form.getString(R.string.regis_error_retype_missing) },
                { "a@example.com", "Newpass1!", "Newpass2!", "Co", form.getString(R.string.regis_error_password_mismatch) },
                { "a@example.com", "Newpass1!", "Newpass1!", "", form.getString(R.string.regis_error_company_missing) },
        };
        for (String[] c : cases) {
            fill(form, c[0], c[1], c[2], c[3]);
            assertEquals(c[4], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        // None of the refused submissions reached the server.
        assertNull(server.account("a@example.com"));

        // "weak" passes the form's own checks, since every field is filled and the two passwords
        // match, yet the strong-password alert appears and the form stays open.
        fill(form, "a@example.com", "weak", "weak", "Co");
        AppFlow.alertShowing(form.getString(R.string.regis_error_strong_password));
        assertFalse(form.isFinishing());
    }
}

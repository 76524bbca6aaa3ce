/*
 * Exercises what XCallbackActivity does with a request before and around its action. It uses
 * scan-camera, whose scanner cannot be activated here so it ends at x-cancel, and an action the
 * app does not know. Each test opens an x-callback link and reads the URI the request screen opens
 * for the caller. Most compare scheme, host and cr_callback_message as one string through the
 * message helper. Covered cases: a wrong password, an unreachable server, the login form, the
 * remembered user, the caller's own credentials, missing or unauthorised services, and how the
 * answer target is chosen.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.velsavan.appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules every x-callback request goes through: its check, the sign-in, the service, and where the answer goes. */
@RunWith(RobolectricTestRunner.class)
public class XCallbackRequestTest {
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        server = AppServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static String message(Uri answer) {
        return answer.getScheme() + "://" + answer.getHost() + " " + answer.getQueryParameter("cr_callback_message");
    }

    @Test
    public void aRefusedSignInOrAnUnreachableServerAnswersAtXCancelWithTheReason() throws Exception {
        Uri refused = XCallbackFlow.answerUri(XCallbackFlow.request("scan-camera",
                "cr_username=demo@example.com&cr_password=wrong" + XCallbackFlow.CALLER));
        assertEquals("caller://no Incorrect username or password.", message(refused));

        // Stopping the server makes the sign-in unreachable. The finally block restarts it so
        // @After has a running server to stop even if the assertion fails.
        server.stop();
        try {
            Uri unreachable = XCallbackFlow.answerUri(XCallbackFlow.request("scan-camera",
                    "cr_username=limited@example.com&cr_password=Limit123!" + XCallbackFlow.CALLER));
            assertEquals("caller://no The request failed.", message(unreachable));
        } finally {
            server = AppServer.start();
        }
    }

    @Test
    public void missingCredentialsAreAskedForAndTheUserIsRememberedForTheNextRequest() throws Exception {
        XCallbackActivity request = XCallbackFlow.request("scan-camera", "x-source=Caller+app" + XCallbackFlow.CALLER);
        // No password in the link, so the login form appears. The caller's x-source=Caller+app is
        // shown as "Caller app", with + read as a space.
        AppFlow.waitFor(() -> request.findViewById(R.id.xcbLoginLayout).getVisibility() == View.VISIBLE);
        assertEquals("Caller app", ((TextView) request.findViewById(R.id.xcbSourceText)).getText().toString());
        ((TextView) request.findViewById(R.id.xcbUsernameText)).setText("demo@example.com");
        ((TextView) request.findViewById(R.id.xcbPasswordText)).setText("Demo123!");
        // Called directly, with null in place of the clicked view, as the form's submit would do.
        request.handleLoginInfoSubmit(null);
        Uri signedIn = XCallbackFlow.answerUri(request);
        // The sign-in worked, yet the answer is x-cancel because scan-camera then cannot activate
        // its scanner. The answer still names the signed-in user.
        assertEquals("caller://no The scanner could not be activated.", message(signedIn));
        assertEquals("demo@example.com", signedIn.getQueryParameter("cr_username"));

        // The same user without a password: the app signs in with the one it was given a moment ago.
        Uri again = XCallbackFlow.answerUri(XCallbackFlow.request("scan-camera", "cr_username=demo@example.com" + XCallbackFlow.CALLER));
        assertEquals("caller://no The scanner could not be activated.", message(again));

        // Another user without a password is asked for it; going back cancels the request.
        XCallbackActivity other = XCallbackFlow.request("scan-camera", "cr_username=limited@example.com" + XCallbackFlow.CALLER);
        AppFlow.waitFor(() -> other.findViewById(R.id.xcbLoginLayout).getVisibility() == View.VISIBLE);
        assertEquals("limited@example.com", ((TextView) other.findViewById(R.id.xcbUsernameText)).getText().toString());
        other.onBackPressed();
        assertEquals("caller://no The action was cancelled.", message(XCallbackFlow.answerUri(other)));
    }

    @Test
    public void theRequestSignsInAsTheCallersUserNotAsTheAppsLastUser() throws Exception {
        // Leaves a different user signed in to the app; the request must still sign in with the
        // credentials in its own link.
        AppFlow.signIn("limited@example.com", "Limit123!");

        Uri answer = XCallbackFlow.answerUri(XCallbackFlow.request("scan-camera", "cr_service_id=1" + XCallbackFlow.CALLER + XCallbackFlow.DEMO));
        assertEquals("caller://no The scanner could not be activated.", message(answer));
    }

    @Test
    public void aMissingOrInactiveServiceAnswersAtXCancel() throws Exception {
        // Marks service 2 as not authorized on the server, so service 9 tests a missing service
        // and service 2 an inactive one.
        server.define("service.2.tag.authorized=0");

        Uri missing = XCallbackFlow.answerUri(XCallbackFlow.request("scan-camera", "cr_service_id=9" + XCallbackFlow.CALLER + XCallbackFlow.DEMO));
        assertEquals("caller://no The service was not found.", message(missing));
        Uri inactive = XCallbackFlow.answerUri(XCallbackFlow.request("scan-camera", "cr_service_id=2" + XCallbackFlow.CALLER + XCallbackFlow.DEMO));
        assertEquals("caller://no Authorization failed.", message(inactive));
    }

    @Test
    public void theAnswerGoesToXCancelElseXSuccessElseNowhereAndResultKeysCanBeRenamed() throws Exception {
        // With both targets given, an unknown action's error goes to x-cancel; substring(1) drops
        // CALLER's leading & so it can start the query.
        Uri unknown = XCallbackFlow.answerUri(XCallbackFlow.request("frobnicate", XCallbackFlow.CALLER.substring(1) + XCallbackFlow.DEMO));
        assertEquals("caller://no Unknown request.", message(unknown));

        // With only x-success given, the error goes there, under the key that cr_callback_message
        // names (here why). A repeated caller parameter such as tag comes back with both values in
        // order.
        Uri toSuccess = XCallbackFlow.answerUri(XCallbackFlow.request("frobnicate",
                "x-success=caller://ok&cr_callback_message=why&tag=a&tag=b" + XCallbackFlow.DEMO));
        assertEquals("caller://ok", toSuccess.getScheme() + "://" + toSuccess.getHost());
        assertEquals("Unknown request.", toSuccess.getQueryParameter("why"));
        assertNull(toSuccess.getQueryParameter("cr_callback_message"));
        assertEquals(java.util.List.of("a", "b"), toSuccess.getQueryParameters("tag"));

        // With neither target given, nothing is opened and the request screen only finishes.
        XCallbackActivity nowhere = XCallbackFlow.request("frobnicate", XCallbackFlow.DEMO.substring(1));
        assertNull(XCallbackFlow.answer(nowhere));
        assertTrue(nowhere.isFinishing());
    }
}

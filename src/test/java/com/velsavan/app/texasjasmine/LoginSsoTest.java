package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.velsavan.appserver.AppServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Single sign-on: the company's page opens in the app's web dialog, and the server's redirect to
 * torvovia://sso reaches the sign-in screen through RedirectActivity. Robolectric's WebView runs no
 * JavaScript, so neither the page's form nor sso-crypto.html's decrypt (WebCrypto) runs here: the
 * test posts the form as the page would, and the decrypted answer and the token sign-in that
 * follows it cannot run under this host.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginSsoTest {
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

    /** The redirect that the company's sign-in page answers with. */
    private static String postSignInPage(String account, String username, String password) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL("http://127.0.0.1:8765/sso").openConnection();
        page.setInstanceFollowRedirects(false);
        page.setDoOutput(true);
        try (OutputStream out = page.getOutputStream()) {
            out.write(("account=" + account + "&username=" + username + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, page.getResponseCode());
        return page.getHeaderField("Location");
    }

    @Test
    public void anSsoUsernameOpensTheCompanysPageAndItsRedirectReachesTheSignInScreen() throws Exception {
        Intent start = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), TorvoVia.class);
        ActivityController<TorvoVia> controller = Robolectric.buildActivity(TorvoVia.class, start).setup();
        TorvoVia login = controller.get();
        ((EditText) login.findViewById(R.id.creadrUsernameInput)).setText("Demo Co::::SSO");
        ((EditText) login.findViewById(R.id.creadrPasswordInput)).setText("-");
        login.findViewById(R.id.creadrSignInButton).performClick();

        Dialog page = ShadowDialog.getLatestDialog();
        assertEquals("http://localhost:8765/sso?account=democo", AppFlow.webDialogUrl());
        assertNull(login.request);

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(postSignInPage("democo", "demo@example.com", "Demo123!")));
        link.setPackage(login.getPackageName());
        assertEquals(RedirectActivity.class.getName(),
                login.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        RedirectActivity redirect = AppFlow.open(link.setClass(login, RedirectActivity.class));
        Intent forwarded = shadowOf(redirect).getNextStartedActivity();
        assertEquals(TorvoVia.class.getName(), forwarded.getComponent().getClassName());
        assertTrue(redirect.isFinishing());

        controller.newIntent(forwarded);
        ShadowLooper.idleMainLooper();
        assertFalse(page.isShowing());
    }
}

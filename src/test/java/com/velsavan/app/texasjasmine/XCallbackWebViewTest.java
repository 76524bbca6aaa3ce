/*
 * Sends a web-view request whose x-success is a page on the local AppServer. The request screen
 * must open XCallbackWebViewActivity rather than a view intent for the caller. The viewer's dialog
 * loads that page with the caller's langCode kept, adds cr_open_in_app and cr_username, and shows
 * the service title. Asking the page's WebViewClient to load the app's close address makes the
 * viewer finish.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.velsavan.appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** x-callback web-view: the caller's x-success page opens in the app's own viewer. */
@RunWith(RobolectricTestRunner.class)
public class XCallbackWebViewTest {
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        server = AppServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theSuccessPageOpensInTheInAppViewerUntilThePageClosesIt() throws Exception {
        XCallbackActivity request = XCallbackFlow.request("web-view",
                "cr_service_id=1&x-success=http://127.0.0.1:8765/help?langCode%3Den" + XCallbackFlow.DEMO);

        Intent answer = XCallbackFlow.answer(request);
        assertEquals(XCallbackWebViewActivity.class.getName(), answer.getComponent().getClassName());
        XCallbackWebViewActivity viewer = AppFlow.open(answer);
        CustomWebView page = viewer.currentDialog.findViewById(R.id.service_description);
        // Runs the load the viewer posted, so the web view has a last loaded URL to read.
        ShadowLooper.idleMainLooper();
        Uri shown = Uri.parse(shadowOf(page.webView).getLastLoadedUrl());
        assertEquals("/help", shown.getPath());
        assertEquals("en", shown.getQueryParameter("langCode"));
        assertEquals("true", shown.getQueryParameter("cr_open_in_app"));
        assertEquals("demo@example.com", shown.getQueryParameter("cr_username"));
        assertEquals("Ticket check", ((android.widget.TextView) viewer.currentDialog.findViewById(R.id.appTitleTextOnly)).getText().toString());

        // A true result means the viewer handled the close address itself instead of letting the
        // web view load it.
        assertTrue(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "torvovia:webify:close"));
        ShadowLooper.idleMainLooper();
        assertTrue(viewer.isFinishing());
    }
}

/*
 * Robolectric tests of how CustomWebView shows a service description with placeholders filled,
 * plain text, a web service's page with its title-bar menu, links followed from a page, and a scan
 * answer given as markup. A local AppServer runs for each test, and define changes what it serves.
 * The helpers open the description dialog from the services list, play the web view client's link
 * handling, read the last markup loaded and open the title bar's popup menu. Robolectric's web
 * view only records loads, so tests check what was loaded and which activities were started.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.velsavan.appserver.AppServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** CustomWebView: service descriptions, in-app pages and scan answers shown as text, markup or a page at an address. */
@RunWith(RobolectricTestRunner.class)
public class WebContentTest {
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

    /** Taps a service on the services tab and returns the web view of the description dialog that opens. */
    private static CustomWebView description(MainActivities main, String name) throws Exception {
        ListView list = ((ServicesActivity) AppFlow.tab(main, "services")).getListView();
        // Clicks every row whose settings name equals name. With no match nothing is clicked, and
        // the latest dialog read below may be an older one or none.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((AppSettings) list.getAdapter().getItem(i)).name)) {
                shadowOf(list).performItemClick(i);
            }
        }
        // Runs queued main-thread work so the dialog opened by the click is showing before it is
        // read.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog().findViewById(R.id.service_description);
    }

    /** What the page does when the user follows a link on it (the web view asks its client). */
    private static boolean follow(CustomWebView page, String link) {
        // Calls shouldOverrideUrlLoading as the web view would for a followed link: true means the
        // app handled the link itself, false leaves the web view to load it.
        boolean handled = shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, link);
        ShadowLooper.idleMainLooper();
        return handled;
    }

    private static ShadowWebView.LoadDataWithBaseURL markup(CustomWebView page) {
        // Runs queued main-thread work first so that any load posted to the main thread has
        // already happened.
        ShadowLooper.idleMainLooper();
        return shadowOf(page.webView).getLastLoadDataWithBaseURL();
    }

    /** Opens the title bar's menu of a web dialog: its item titles, after tapping the one named (when not null). */
    private static List<String> titleMenu(Dialog dialog, String tap) {
        dialog.findViewById(R.id.appTitleMenu).performClick();
        ShadowLooper.idleMainLooper();
        // The menu shows in a popup window, and the first ListView inside it holds the MenuItems.
        ListView items = firstList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            String title = String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle());
            titles.add(title);
            if (title.equals(tap)) {
                // performItemClick needs a row view, built here from the adapter, and passes i as
                // both position and id. The loop carries on afterwards, so the titles returned are
                // those of the menu as it was opened.
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                ShadowLooper.idleMainLooper();
            }
        }
        return titles;
    }

    private static ListView firstList(View view) {
        // Depth-first search. A view that is neither a ListView nor a ViewGroup skips the loop and
        // yields null.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = firstList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aServiceDescriptionShowsItsMarkupWithTheVariablesFilled() throws Exception {
        // Both placeholder styles are filled. __USERNAME__ becomes the account and $(USER_ID) its
        // id 1. __SERVICE_NAME__ and $(SERVICE_ID) become Check-in and 2. __CR_SESSION_TOKEN__
        // becomes the current session's token.
        server.define("service.2.description=<html><p>__USERNAME__ ($(USER_ID)) checks in at __SERVICE_NAME__ ($(SERVICE_ID))"
                + " with __CR_SESSION_TOKEN__</p></html>");
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");

        CustomWebView page = description(main, "Check-in");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Check-in", ((TextView) dialog.findViewById(R.id.appTitleTextOnly)).getText().toString());
        ShadowWebView.LoadDataWithBaseURL shown = markup(page);
        assertEquals("<html><p>demo@example.com (1) checks in at Check-in (2) with " + TorvoVia.session.currentSession.token
                + "</p></html>", shown.data);
        // Markup is loaded with the app's www assets as its base URL, so relative links in it
        // resolve there.
        assertEquals("file:///android_asset/www/", shown.baseUrl);
        assertEquals(View.VISIBLE, page.groupView.getVisibility());
        assertEquals(View.GONE, page.plainText.getVisibility());
    }

    @Test
    public void linksOnAPageOpenTheViewerTheBrowserOrOtherAppsOrCloseIt() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        CustomWebView page = description(main, "Check-in");

        // torvovia:_blank:<url> opens XCallbackWebViewActivity with the URL wrapped in curl tags.
        // torvovia:browser:<url> and mailto: links start an activity with that address as data,
        // while a plain http link returns false so the web view loads it itself.
        assertTrue(follow(page, "torvovia:_blank:http://127.0.0.1:8765/about"));
        Intent viewer = shadowOf((android.app.Activity) main).getNextStartedActivity();
        assertEquals(XCallbackWebViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("<curl>http://127.0.0.1:8765/about</curl>", viewer.getStringExtra("xwv_webify_data"));
        assertTrue(follow(page, "torvovia:browser:http://127.0.0.1:8765/legal"));
        assertEquals("http://127.0.0.1:8765/legal", shadowOf((android.app.Activity) main).getNextStartedActivity().getDataString());
        assertTrue(follow(page, "mailto:help@example.com"));
        assertEquals("mailto:help@example.com", shadowOf((android.app.Activity) main).getNextStartedActivity().getDataString());
        assertFalse(follow(page, "http://127.0.0.1:8765/contact"));
        // A scan link only shows a toast pointing to the scan tab; no scan reaches the server.
        assertTrue(follow(page, "torvovia://scan/?id=T1001"));
        assertEquals(main.getString(R.string.global_goto_scan_tab), ShadowToast.getTextOfLatestToast());
        assertTrue(server.scans().isEmpty());

        Dialog dialog = ShadowDialog.getLatestDialog();
        // torvovia:webify:close dismisses the dialog holding the page.
        assertTrue(follow(page, "torvovia:webify:close"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void plainTextStaysTextAndAWebServiceOpensItsAddressWithTheNavigationMenu() throws Exception {
        // Service 2 becomes a web service whose description is its address in curl tags, while
        // Ticket check keeps a plain-text description.
        server.define("service.2.type=webview\nservice.2.description=<curl>http://127.0.0.1:8765/help</curl>");
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        CustomWebView plain = description(main, "Ticket check");
        assertEquals(View.VISIBLE, plain.plainText.getVisibility());
        assertEquals("Checks tickets against the list; each ticket is admitted once.", plain.plainText.getText().toString());
        assertEquals(View.GONE, plain.groupView.getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        // Picking the web service starts XCallbackWebViewActivity, opened here by hand, and the
        // page in its dialog loads the address.
        AppFlow.pickService(main, "Check-in");
        XCallbackWebViewActivity viewer = AppFlow.open(AppFlow.nextStarted(main));
        CustomWebView page = viewer.currentDialog.findViewById(R.id.service_description);
        ShadowLooper.idleMainLooper();
        WebView web = page.webView;
        assertEquals("http://127.0.0.1:8765/help", shadowOf(web).getLastLoadedUrl());

        // Robolectric's web view keeps no history of its own: the pages it loads go into it here, as a device's would.
        shadowOf(web).pushEntryToHistory("http://127.0.0.1:8765/help");
        // With one history entry the menu offers no Back, and tapping Reload reloads the page
        // once.
        assertEquals(List.of("Reload", "Open in browser"), titleMenu(viewer.currentDialog, "Reload"));
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // The link is left to the web view and its page is pushed to history, giving two entries.
        // Back now appears, and Open in browser opens the current page, the about address.
        assertFalse(follow(page, "http://127.0.0.1:8765/about"));
        shadowOf(web).pushEntryToHistory("http://127.0.0.1:8765/about");
        titleMenu(viewer.currentDialog, "Open in browser");
        assertEquals("http://127.0.0.1:8765/about", shadowOf(viewer).getNextStartedActivity().getDataString());
        assertEquals(List.of("Reload", "Back", "Open in browser"), titleMenu(viewer.currentDialog, "Back"));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void aScanAnswerInMarkupGetsTheScansValueAndStatus() throws Exception {
        // The answer for T1009 carries status 1 and markup separated by a bar; __SCAN_VALUE__,
        // __SCAN_STATUS__ and __USERNAME__ are then filled from the scan and the account.
        server.define("service.1.value.T1009=1|<html>__SCAN_VALUE__ is __SCAN_STATUS__ for __USERNAME__</html>");
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Ticket check");
        ScanFlow.typeOnManualTab(main, "T1009");

        Dialog result = ScanFlow.result("T1009");
        assertEquals("<html>T1009 is 1 for demo@example.com</html>", markup(result.findViewById(R.id.scanResponseCWV)).data);
    }
}

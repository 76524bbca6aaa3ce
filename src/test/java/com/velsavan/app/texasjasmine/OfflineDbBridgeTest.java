/*
 * Drives the CRHOOK bridge object of a service's lookup page without JavaScript. lookupPage signs
 * in to the offline service, starts the sync and waits for database version 3, then takes the
 * bridge from the page's WebView. call runs a bridge method by reflection, and values turns its
 * JSON replies into lists. Sync, the only state shared between the setup and teardown methods, is
 * set by lookupPage and stopped after each test. The tests cover search, insert, query, rows the
 * bridge refuses, reading scans and preferences kept for one service or for all.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.JavascriptInterface;

import com.velsavan.appserver.AppServer;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The web-page bridge CRHOOK (job 8): a service's page queries and updates the offline database, reads the
 * scans on the device and keeps preferences. The host's WebView runs no JavaScript, so the page's calls are
 * made as the WebView makes them: on the object the app installed under the name CRHOOK, by method name, to
 * methods marked @JavascriptInterface only.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineDbBridgeTest {
    private AppServer server;
    /**
     * Set by lookupPage and stopped in stopServer; it stays null if a test fails before the lookup
     * page opens.
     */
    private CRSync sync;

    @Before
    public void startServer() throws Exception {
        AppFlow.newProcess();
        server = AppServer.start();
    }

    @After
    public void stopServer() {
        SearchFlow.stopSync(sync);
        server.stop();
    }

    /** The page calls window.CRHOOK.name(args...). */
    private static Object call(Object bridge, String name, Object... args) throws Exception {
        // Picks the first public method, inherited ones included, that has the name, the number of
        // arguments and @JavascriptInterface, so dbSearch with six arguments and with seven reach
        // different overloads. Reflection unboxes Boolean arguments for boolean parameters, and a
        // null given for a primitive parameter makes invoke throw.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length
                    && method.isAnnotationPresent(JavascriptInterface.class)) {
                return method.invoke(bridge, args);
            }
        }
        // No matching method, or one without the annotation, fails the test the way the page's
        // call would fail.
        throw new AssertionError("CRHOOK has no " + name + " for " + args.length + " arguments");
    }

    private static List<String> values(Object json, String key) throws Exception {
        // The reply is a JSON array string of objects; getString throws if a row lacks the key,
        // and the rows keep their order.
        JSONArray rows = new JSONArray((String) json);
        List<String> values = new java.util.ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            values.add(rows.getJSONObject(i).getString(key));
        }
        return values;
    }

    /** Signs in, gets the offline database and opens the service's lookup page; returns the page's CRHOOK. */
    private Object lookupPage(MainActivities main) throws Exception {
        AppFlow.pickService(main, "Parts (offline)");
        sync = SearchFlow.startSync(main);
        // Waits until the offline database reaches version 3, so the bridge's queries see the
        // three seeded parts.
        SearchFlow.waitForDatabase(main, "3");
        AppFlow.tab(main, "lookup");
        Dialog page = ShadowDialog.getLatestDialog();
        CustomWebView web = page.findViewById(R.id.service_description);
        // Robolectric's shadow WebView keeps the objects added with addJavascriptInterface, so
        // this is the same object the page would reach as window.CRHOOK.
        return shadowOf(web.webView).getJavascriptInterface("CRHOOK");
    }

    @Test
    public void aServicesPageSearchesAndUpdatesTheOfflineDatabaseThroughCrhook() throws Exception {
        // Gives service 3 a lookup page on the local server, so its lookup tab opens the web
        // dialog whose bridge the test uses.
        server.define("service.3.tag.directLookupURL=${server}/help?parts=1");
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        Object crhook = lookupPage(main);

        Object found = call(crhook, "dbSearch", "p-2", false, null, false, null, null);
        // The lowercase "p-2" with the second argument false finds P-200, so a partial search
        // ignores case; every field comes back as a string.
        assertEquals("[{\"value\":\"P-200\",\"response\":\"Gadget\",\"isValid\":\"1\",\"scanCount\":\"0\"}]", found);
        assertEquals(true, call(crhook, "dbUpsert", "P-500", "Bolt", "0", "2"));
        // The new P-500 row was stored with validity "0", so it joins P-300 in the validity=0
        // query.
        assertEquals(List.of("P-300", "P-500"), values(call(crhook, "dbQuery", "validity=0", "value", null), "value"));
        assertEquals(List.of("Bolt"), values(call(crhook, "dbSearch", "P-500", true, null, false, null, null), "response"));
    }

    @Test
    public void theBridgeMatchesExactlyOrInPartKeepsBadRowsOutReadsTheScansAndScopesPreferences() throws Exception {
        server.define("service.3.tag.directLookupURL=${server}/help?parts=1");
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        Object crhook = lookupPage(main);

        // With the second argument true, "p-100" returns only P-100 and not other values that
        // start with it.
        assertEquals(List.of("P-100"), values(call(crhook, "dbSearch", "p-100", true, null, false, null, null), "value"));
        assertEquals(List.of("P-100", "P-300"), values(call(crhook, "dbSearch", "P-1", false, "recalled", false, null, null, true), "value"));
        assertEquals(List.of(), values(call(crhook, "dbSearch", "P-1", false, "recalled", false, null, null, false), "value"));
        assertEquals(List.of("P-100"), values(call(crhook, "dbSearch", null, false, null, false, "1", "1"), "value"));
        // Validity 2, scan count -1 and a blank value are each refused with false, and the search
        // after them shows no P-600 row.
        assertFalse((Boolean) call(crhook, "dbUpsert", "P-600", "Nut", "2", "0"));
        assertFalse((Boolean) call(crhook, "dbUpsert", "P-600", "Nut", "1", "-1"));
        assertFalse((Boolean) call(crhook, "dbUpsert", " ", "Nut", "1", "0"));
        assertEquals(List.of(), values(call(crhook, "dbSearch", "P-600", false, null, false, null, null), "value"));

        ScanFlow.typeOnManualTab(main, "P-200");
        // A real scan of P-200 gives scanSearch and scanQuery a row; nextScan closes the result
        // dialog.
        ScanFlow.result("P-200").findViewById(R.id.nextScan).performClick();
        Object scans = call(crhook, "scanSearch", "p-2", false, null, false, null, null, false);
        assertEquals(List.of("P-200"), values(scans, "scanValue"));
        assertEquals(List.of("Gadget"), values(scans, "scanResponse"));
        // The P-200 scan comes back from the ScanStatus=1 query.
        assertEquals(List.of("P-200"), values(call(crhook, "scanQuery", "ScanStatus=1", null, null), "scanValue"));
        assertEquals(List.of(), values(call(crhook, "scanSearch", null, false, null, false, "0", null, false), "scanValue"));

        assertTrue((Boolean) call(crhook, "putString", "shelf", "A4"));
        assertTrue((Boolean) call(crhook, "putSharedString", "operator", "Jo"));
        assertEquals("A4", call(crhook, "getString", "shelf", "-"));
        AppFlow.pickService(main, "Check-in");
        // The bridge object is the one from before the service change, yet "shelf" now reads as
        // the default, so putString values belong to one service and putSharedString values stay
        // across services.
        assertEquals("-", call(crhook, "getString", "shelf", "-"));
        assertEquals("Jo", call(crhook, "getSharedString", "operator", "-"));
    }
}

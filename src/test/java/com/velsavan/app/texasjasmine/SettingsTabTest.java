/*
 * Robolectric tests that drive the app's settings tab against a local AppServer, which is started
 * before each test and stopped after it. Each test signs in through AppFlow, picks a service and
 * opens the settings tab. It then checks which views are visible, which dialogs appear and which
 * intents are started. The sign-out test also builds the sign-in screen itself, so it can check
 * how that screen behaves once the main screen has finished.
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
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.velsavan.appserver.AppServer;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings tab: what it shows, sign-out, and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        AppFlow.newProcess();
        server = AppServer.start();
    }

    @After
    public void stopServer() {
        // @After runs whether the test passed or failed, so the server is stopped in either case.
        server.stop();
    }

    /** The tappable row or button whose text starts with the given text (those without an id). */
    static View row(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        // With FIND_VIEWS_WITH_TEXT, Android collects every view whose text contains the given
        // text, ignoring case, so the loop below narrows the matches to text that starts with it.
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // Climbs from the matching view through its parents and stops at the root, where the
            // parent is no longer a View. The first view on the way that has a click listener is
            // the row, so a label inside a clickable layout returns the layout.
            for (View v = view; v != null && ((TextView) view).getText().toString().startsWith(text);
                    v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) {
                    return v;
                }
            }
        }
        // Reached when no matching view, and none of its ancestors, can be clicked; the test then
        // fails and names the text it looked for.
        throw new AssertionError("no row " + text);
    }

    private static String text(OptionsActivity settings, int id) {
        // If the id is not in the layout, findViewById gives null and getText throws a
        // NullPointerException.
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheAccountAndTheActiveServiceAndRefreshesWhenTheServiceChanges() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Check-in");
        // Check-in is picked first, so the tab should show the online checkbox checked and enabled
        // and hide the database download row.
        OptionsActivity settings = AppFlow.tab(main, "settings");

        assertTrue(text(settings, R.id.optionsSignInAs).contains("demo@example.com"));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.serviceSettingsArea).getVisibility());
        CompoundButton online = settings.findViewById(R.id.optionsOnServerCB);
        assertEquals(View.VISIBLE, online.getVisibility());
        assertTrue(online.isChecked() && online.isEnabled());
        assertEquals(View.GONE, settings.findViewById(R.id.optionsDownloadDb).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.optionsAutoSync).getVisibility());

        // Switching to an offline service and reopening the tab must update the same
        // OptionsActivity. The checkbox taken earlier becomes hidden and the download row shows
        // the missing-database status.
        AppFlow.pickService(main, "Parts (offline)");
        AppFlow.tab(main, "settings");
        assertEquals(View.GONE, online.getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.optionsDownloadDb).getVisibility());
        assertEquals(settings.getString(R.string.settings_db_missing), text(settings, R.id.downloadStatus));
    }

    @Test
    public void signOutAfterTheWarningReturnsToTheSignInScreenWhichNoLongerSignsInByItself() throws Exception {
        // The sign-in screen is built with its controller so the test can later pause, stop,
        // restart and resume it, as the system would around the main screen.
        ActivityController<TorvoVia> start = Robolectric.buildActivity(TorvoVia.class).setup();
        TorvoVia login = start.get();
        ((EditText) login.findViewById(R.id.creadrUsernameInput)).setText("demo@example.com");
        ((EditText) login.findViewById(R.id.creadrPasswordInput)).setText("Demo123!");
        // Auto sign-in is ticked so the test can check at the end that signing out cleared it.
        login.findViewById(R.id.creadrAutoLoginCB).performClick();
        login.findViewById(R.id.creadrSignInButton).performClick();
        // Robolectric records started activities but does not open them, so the intent is taken
        // and opened by hand.
        Intent opened = AppFlow.nextStarted(login);
        start.pause().stop();
        MainActivities main = AppFlow.open(opened);
        AppFlow.pickService(main, "Check-in");
        OptionsActivity settings = AppFlow.tab(main, "settings");

        settings.findViewById(R.id.optionsSignInAs).performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.main_sign_out_msg), shadowOf(warning).getMessage().toString());
        // Cancelling the warning must leave the main screen running and the session in place.
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(main.isFinishing());
        assertNotNull(TorvoVia.session.currentSession);

        settings.findViewById(R.id.optionsSignInAs).performClick();
        // Confirming the same warning must finish the main screen and clear the current session.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
        assertNull(TorvoVia.session.currentSession);

        // Hands the main screen's result code and intent back to the sign-in screen as the result
        // of the intent that opened it, then brings the sign-in screen to the front again.
        ShadowActivity ended = shadowOf((Activity) main);
        shadowOf(login).receiveResult(opened, ended.getResultCode(), ended.getResultIntent());
        start.restart().resume();
        ShadowLooper.idleMainLooper();
        assertFalse(((CompoundButton) login.findViewById(R.id.creadrAutoLoginCB)).isChecked());
        // Lets about a second pass, 20 waits of 50 ms with queued main-thread work run after each,
        // so that any sign-in the screen would start by itself has time to start.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Drains every intent the sign-in screen started; none may name a component, so reopening
        // the main screen on its own fails the test.
        for (Intent next; (next = shadowOf(login).getNextStartedActivity()) != null; ) {
            assertNull(next.getComponent());
        }
    }

    @Test
    public void opensAutoSyncTheCollectedFilesTheSharedAnswersAndTheHelpPages() throws Exception {
        // Adds service 4 to account 1: a record service with a photo question whose condition is
        // post_submit and a manual question whose condition is shared_submit. The shared-answers
        // dialog should list the second question, Shelf.
        server.define("account.1.services=1,2,3,4\nservice.4.name=Inventory\nservice.4.type=record\n"
                + "service.4.xml=<question id=\"41\" type=\"imagecollect\" condition=\"post_submit\"><text>Photo</text></question>"
                + "<question id=\"42\" type=\"manual\" condition=\"shared_submit\"><text>Shelf</text></question>");
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Inventory");
        OptionsActivity settings = AppFlow.tab(main, "settings");

        settings.findViewById(R.id.optionsAutoSync).performClick();
        assertEquals(CRSyncActivity.class.getName(), AppFlow.nextStarted(settings).getComponent().getClassName());

        settings.findViewById(R.id.optionsFileCollect).performClick();
        Intent files = AppFlow.nextStarted(settings);
        assertEquals(CRCollectFileListActivity.class.getName(), files.getComponent().getClassName());
        // The file list is opened for the picked service, Inventory, so its id 4 travels in the
        // extra.
        assertEquals("4", files.getStringExtra("com.velsavan.app.texasjasmine.EXTRA_SERVICE_ID"));

        settings.findViewById(R.id.optionsSharedQA).performClick();
        ShadowLooper.idleMainLooper();
        Dialog shared = ShadowDialog.getLatestDialog();
        assertTrue(shared.isShowing());
        assertTrue(AppStart.shownTexts(shared.getWindow().getDecorView(), new ArrayList<String>()).contains("Shelf"));
        shared.dismiss();

        // The help row has no id, so it is found by its text through row.
        row(settings, settings.getString(R.string.global_help)).performClick();
        ShadowLooper.idleMainLooper();
        Dialog help = ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.global_help), ((TextView) help.findViewById(R.id.appTitleTextOnly)).getText().toString());
        String url = shadowOf((WebView) help.findViewById(R.id.cwvWebPage)).getLastLoadedUrl();
        // The help page address is the configured help URL followed by a langCode query parameter;
        // the URL itself is passed as the failure message.
        assertTrue(url, url.startsWith(settings.getString(R.string.url_help_page) + "?langCode="));
    }
}

/*
 * Tests the title bar's menu button. On the sign-in screen the button opens the About page
 * directly. After sign-in it shows a popup list, from which menu() picks items by id. Help and
 * Contact open web dialogs whose URLs are checked. The orientation item switches between a
 * portrait lock and user orientation, and the lock carries over to later main screens until it is
 * unlocked.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.MenuItem;
import android.widget.ListView;

import com.velsavan.appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The title bar's menu button and its menu: About, Help, Contact and the orientation lock. */
@RunWith(RobolectricTestRunner.class)
public class LoginMenuTest {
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

    /** Taps the title bar's menu button, then the item of the menu that it shows; returns the item's title. */
    static String menu(Activity activity, int item) {
        activity.getWindow().findViewById(R.id.appTitleMenu).performClick();
        ShadowLooper.idleMainLooper();
        // The popup's content is read as a ListView whose adapter items are MenuItems.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MenuItem entry = (MenuItem) list.getAdapter().getItem(i);
            if (entry.getItemId() == item) {
                // The row view comes from the adapter, so the list's click listener gets the same
                // position as a real tap would.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                ShadowLooper.idleMainLooper();
                return entry.getTitle().toString();
            }
        }
        // Fails the test when the popup has no item with that id.
        throw new AssertionError("no menu item " + item);
    }

    @Test
    public void theMenuOpensAboutHelpContactAndLocksTheOrientation() throws Exception {
        TorvoVia login = (TorvoVia) AppStart.launch();
        // On the sign-in screen no popup is used: the click alone opens the About dialog.
        login.getWindow().findViewById(R.id.appTitleMenu).performClick();
        String about = AppFlow.webDialogUrl();
        assertTrue(about, about.startsWith("file:///android_asset/www/about.html?{"));
        // The version appears with a %20 here, where the contact URL's appversion is "1.0-r1"; the
        // se_version value is not checked.
        assertTrue(about, about.contains("\"app_version\":\"1.0%20r1\",\"se_version\":\""));

        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Check-in");
        menu(main, R.id.app_help);
        assertEquals("http://localhost:8765/help?langCode=en", AppFlow.webDialogUrl());
        menu(main, R.id.app_contact);
        // The URL is form-encoded: "@" becomes %40, and the device text "Android 15, robolectric,
        // robolectric" gets %20 and %2C.
        assertEquals("http://localhost:8765/contact?username=demo%40example.com&appversion=1.0-r1&accountid=1"
                + "&device=Android%2015%2C%20robolectric%2C%20robolectric&langCode=en", AppFlow.webDialogUrl());

        // menu returns the title of the item it clicked, so the lock title shows before the first
        // toggle and the unlock title before the second.
        assertEquals(main.getString(R.string.main_menu_orien_lock_title), menu(main, R.id.app_orientation));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        assertEquals(main.getString(R.string.main_menu_orien_unlock_title), menu(main, R.id.app_orientation));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, main.getRequestedOrientation());
        // Toggling does not store any "rotation" preference.
        assertNull(OptionsActivity.getStringPref("rotation", null, false));
    }

    @Test
    public void theLockHoldsOnEachNewScreenUntilItIsUnlocked() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Check-in");
        menu(main, R.id.app_orientation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());

        AppFlow.forgetStarted();
        MainActivities again = AppFlow.signIn("demo@example.com", "Demo123!");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, again.getRequestedOrientation());
        // The unlock is done from the first main screen, and it still affects the next sign-in.
        assertEquals(main.getString(R.string.main_menu_orien_unlock_title), menu(main, R.id.app_orientation));
        AppFlow.forgetStarted();
        MainActivities unlocked = AppFlow.signIn("demo@example.com", "Demo123!");
        // After unlocking, a new screen requests UNSPECIFIED, not the USER orientation that the
        // toggled screen itself switches to.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, unlocked.getRequestedOrientation());
    }
}

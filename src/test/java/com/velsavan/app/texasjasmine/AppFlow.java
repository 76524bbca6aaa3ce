package com.velsavan.app.texasjasmine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Test steps that follow the app from its start, as a user would. */
final class AppFlow {
    private AppFlow() {
    }

    /**
     * Sets back the app's statics that outlive a test in this JVM (tests of one class share it), as a new
     * process of the app would start: the application's runtime, the session holder with its preferences, the
     * tab host and the scanner.
     */
    static void newProcess() {
        AppRuntime.start();
        TorvoVia.session = new TorvoVia.SessionHolder();
        MainActivities.currentInstance = null;
        MainActivities.locationService = null;
        ScanActivity.sharedScanner = null;
        TorvoVia.lastUsername = null;
        LanguageUtils.currentLanguage = null;
        org.robolectric.util.ReflectionHelpers.setStaticField(SearchActivity.class, "filterStates", new java.util.HashMap<>());
    }

    /** Runs the main looper and waits (background requests run for real) until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The next activity that {@code from} (or a tab child) started, or null once the wait times out. */
    static Intent nextStarted(Activity from) throws InterruptedException {
        Intent[] next = new Intent[1];
        try {
            waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        } catch (AssertionError timedOut) {
            return null;
        }
        return next[0];
    }

    /** Starts an activity from an intent the app sent, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Types the credentials on the sign-in screen of a fresh start and signs in. */
    static TorvoVia typeAndSignIn(String username, String password) throws Exception {
        TorvoVia login = (TorvoVia) AppStart.launch();
        ((EditText) login.findViewById(R.id.creadrUsernameInput)).setText(username);
        ((EditText) login.findViewById(R.id.creadrPasswordInput)).setText(password);
        login.findViewById(R.id.creadrSignInButton).performClick();
        return login;
    }

    /** Signs in from the start and opens the tab host that the sign-in screen starts. */
    static MainActivities signIn(String username, String password) throws Exception {
        TorvoVia login = typeAndSignIn(username, password);
        Intent main = nextStarted(login);
        if (main == null) {
            throw new AssertionError("sign-in did not open the main screen");
        }
        return open(main);
    }

    /** Picks a service by name on the services tab, continuing past its description, as a user would. */
    static void pickService(MainActivities main, String name) throws InterruptedException {
        ListView list = ((ServicesActivity) tab(main, "services")).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((AppSettings) list.getAdapter().getItem(i)).name)) {
                shadowOf(list).performItemClick(i);
                ShadowLooper.idleMainLooper();
                Dialog description = ShadowDialog.getLatestDialog();
                if (description != null && description.isShowing() && description.findViewById(R.id.serviceActionButton) != null) {
                    description.findViewById(R.id.serviceActionButton).performClick();
                    ShadowLooper.idleMainLooper();
                }
                return;
            }
        }
        throw new AssertionError("no service " + name);
    }

    /** The activity of one tab (services, scan, lookup, history, manual, settings). */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T tab(MainActivities main, String tag) throws InterruptedException {
        main.switchTab(tag);
        ShadowLooper.idleMainLooper();
        return (T) main.getLocalActivityManager().getActivity(tag);
    }

    /** Drops the activities started so far: what earlier screens started (a permission request) is done with. */
    static void forgetStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            ShadowLooper.idleMainLooper();
        }
    }

    /** Whether an alert that shows the text is on screen (the progress dialog of a request is one too). */
    static boolean alertShows(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence message = dialog == null ? null : shadowOf(dialog).getMessage();
        return dialog != null && dialog.isShowing() && message != null && message.toString().contains(text);
    }

    /** Waits until an alert that shows the text is on screen. */
    static AlertDialog alertShowing(String text) throws InterruptedException {
        waitFor(() -> alertShows(text));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The address that the web view of the last web dialog shown (CustomWebView.createServiceDialog) loaded. */
    static String webDialogUrl() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ShadowLooper.idleMainLooper();
        CustomWebView page = dialog.findViewById(R.id.service_description);
        return shadowOf(page.webView).getLastLoadedUrl();
    }

    /** Opens a link (from another app or a web page) as the system would: the manifest picks the activity. */
    static <T extends Activity> T openLink(String link) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
                .setPackage(org.robolectric.RuntimeEnvironment.getApplication().getPackageName());
        android.content.pm.ResolveInfo info = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        if (info == null) {
            throw new AssertionError("no activity of the app opens " + link);
        }
        view.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return open(view);
    }
}

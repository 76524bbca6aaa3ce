package com.velsavan.app.texasjasmine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Test steps that follow the app from its start, as a user would. */
final class AppFlow {
    private AppFlow() {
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

    /** The activity of one tab (services, scan, lookup, manual, settings). */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T tab(MainActivities main, String tag) throws InterruptedException {
        main.switchTab(tag);
        ShadowLooper.idleMainLooper();
        return (T) main.getLocalActivityManager().getActivity(tag);
    }
}

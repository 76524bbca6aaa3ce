package com.velsavan.app.texasjasmine;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.robolectric.shadows.ShadowActivity;

/** Steps of the x-callback tests: another app sends a request and reads the answer that the app opens. */
final class XCallbackFlow {
    static final String CALLER = "&x-success=caller://ok&x-cancel=caller://no";
    static final String DEMO = "&cr_username=demo@example.com&cr_password=Demo123!";

    private XCallbackFlow() {
    }

    /** Another app opens torvovia://x-callback-url/action?query. */
    static XCallbackActivity request(String action, String query) throws Exception {
        return AppFlow.openLink("torvovia://x-callback-url/" + action + "?" + query);
    }

    /**
     * The intent that a screen started for its result (the x-callback action's own screen, a picker). Robolectric
     * logs every start in both of its lists (newest last), the plain ones with request code -1; older ones are dropped.
     */
    static ShadowActivity.IntentForResult startedForResult(android.app.Activity screen) throws InterruptedException {
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        AppFlow.waitFor(() -> {
            ShadowActivity.IntentForResult started;
            while ((started = shadowOf(screen).getNextStartedActivityForResult()) != null) {
                shadowOf(screen).getNextStartedActivity();
                if (started.requestCode >= 0) {
                    next[0] = started;
                    return true;
                }
            }
            return false;
        });
        return next[0];
    }

    /** The answer that the request screen opened for the caller, or null when it only closed. */
    static Intent answer(XCallbackActivity request) throws InterruptedException {
        Intent[] answer = new Intent[1];
        AppFlow.waitFor(() -> (answer[0] = shadowOf(request).getNextStartedActivity()) != null || request.isFinishing());
        return answer[0];
    }

    /** The answer's address, which must go to the caller. */
    static Uri answerUri(XCallbackActivity request) throws InterruptedException {
        Intent answer = answer(request);
        if (answer == null || !Intent.ACTION_VIEW.equals(answer.getAction()) || answer.getComponent() != null) {
            throw new AssertionError("no answer to the caller: " + answer);
        }
        return answer.getData();
    }
}

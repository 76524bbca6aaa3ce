/*
 * Logs in again in the background, using the stored request parameters without the token, and
 * builds a new UserSession from the response. run POSTs to the login URL and builds a session when
 * the reply is services XML. A messageStatus of "1" or "0" counts as an answer, but only "1" goes
 * on to apply the session. Applying either restarts the app, when the active service is missing
 * from the new session, or saves the session and swaps it into the shared TorvoVia.session state,
 * updating request parameters, the header menu and the sync connection. onLoginFinished is an
 * empty hook that a subclass can override to learn the outcome.
 */
package com.velsavan.app.texasjasmine;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

public class LoginTask implements Runnable {
    private boolean needsLogin;
    private boolean finished;
    private Context context;
    private HttpRequest loginRequest;
    private UserSession loginResult;
    private LinkedHashMap<String, String> loginParams;

    public LoginTask(Context context) {
        super();
        this.context = context;
        // Copies the shared parameters once at construction, so later changes to
        // TorvoVia.session.requestParams are not seen; TorvoVia.session must already exist here.
        loginParams = new LinkedHashMap<>(TorvoVia.session.requestParams);
        // remove the security token
        loginParams.remove("token");
    }

    /**
     * Returns true only when the session was saved and stored; a reset restarts the app and
     * returns false, as does a failed save.
     */
    private boolean applySession(UserSession session) {
        // apply the new services
        if (needsSessionReset(session)) {
            TorvoViaApp.restartApp();
        } else if (TorvoVia.saveSession(context, session)) {
            session.downloadBrands();
            // assign to global state
            storeSession(session);
            return true;
        } else {
            Log.e("readr", "Failed to apply new services.");
        }

        return false;
    }

    private AppSettings getActivityState() {
        return MainActivities.currentInstance == null ? null :
                MainActivities.currentInstance.activeService;
    }

    /**
     * Counts as expired when there is no session holder or no current session, as well as when its
     * lifespan has run out.
     */
    public static boolean isSessionExpired(Context context) {
        return TorvoVia.session == null || TorvoVia.session.currentSession == null ||
                isTimeExpired(context, TorvoVia.session.currentSession.lifespanMillis);
    }

    /**
     * A login at 10:00:00 with lifespanMillis 3600000 expires at 11:00:00, so a check at 11:00:01
     * returns true. A missing session, a missing login time or an unparseable one also counts as
     * expired.
     */
    public static boolean isTimeExpired(Context context, long lifespanMillis) {
        if (TorvoVia.session != null && TorvoVia.session.currentSession != null) {
            String time = TorvoVia.getLoginTime(context, TorvoVia.session.currentSession.appId);
            if (time != null) {
                try {
                    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    Date loginTime = fmt.parse(time);
                    Date expirationTime = new Date(loginTime.getTime() + lifespanMillis);
                    return expirationTime.before(new Date(System.currentTimeMillis()));
                } catch (Exception e) {
                    Log.e("readr", "Failed to parse timestamp from "
                            + "login for kiosk mode. time='" + time + "'");
                }
            }
        }

        return true;
    }

    private void sendLoginRequest() {
        loginResult = null;

        String loginUrl = context.getString(R.string.login_url);
        // Element 1 of the rewritten pair is used as the environment-specific login URL.
        loginUrl = TorvoVia.rewriteUrlForEnv(TorvoVia.lastUsername, loginUrl)[1];
        TorvoVia.fillRequestParams(context);
        loginRequest = HttpClientFactory.getInstance().newSession();
        loginRequest.setUrl(loginUrl);
        loginRequest.setMethod("POST");
        loginRequest.timeoutMs = 20000;
        loginRequest.addParams(loginParams);
        TorvoVia.applyUdidParams(loginRequest, context);
        loginRequest.execute();
    }

    /**
     * Returns null when the reply is not services XML or when building the session throws.
     */
    private UserSession createSession(String result) {
        UserSession session = null;
        try {
            if (TorvoVia.isXmlServices(result)) {
                session = new UserSession(result, TorvoVia.lastUsername,
                        loginParams.get("password"), context);
            }
        } catch (Exception e) {
            Log.e("readr", "Services update failed", e);
        }
        return session;
    }

    /**
     * For a good new session, a reset is needed when no activity state exists or its service id is
     * absent from the new session. For a null or failed one, a reset is needed only once the old
     * session's own lifespan has run out. run passes null after a failed login for exactly this
     * check.
     */
    private boolean needsSessionReset(UserSession newSession) {
        boolean changed;
        UserSession session = TorvoVia.session == null ? null : TorvoVia.session.currentSession;
        if (newSession != null && newSession.isStatusOk()) {
            AppSettings state = getActivityState();
            if (state == null) {
                changed = true;
            } else {
                AppSettings service = newSession.findService(state.id);
                // current service is missing from the new session.
                changed = service == null;
            }

        } else {
            changed = session != null &&
                    isTimeExpired(context, session.lifespanMillis);
        }

        return changed;
    }

    /**
     * The new session is parked as pending first. It is promoted, and the ids and token in
     * requestParams are updated for later requests, only when an activity with an active service
     * exists.
     */
    private void storeSession(final UserSession newSession)
    {
        TorvoVia.session.pendingSession = newSession;
        AppSettings state = getActivityState();
        if (TorvoVia.session.pendingSession != null && state != null)
        {
            TorvoVia.session.currentSession = TorvoVia.session.pendingSession;
            TorvoVia.session.pendingSession = null;
            TorvoVia.session.requestParams.put("userid", TorvoVia.session.currentSession.userId);
            TorvoVia.session.requestParams.put("deviceid", TorvoVia.session.currentSession.deviceId);
            TorvoVia.session.requestParams.put("token", TorvoVia.session.currentSession.token);
            AppSettings newState = TorvoVia.session.currentSession.findService(state.id);
            if (MainActivities.currentInstance != null) {
                // The active service is replaced with its counterpart from the new session; the
                // header menu is rebuilt through runOnUiThread, as view work needs the UI thread.
                MainActivities.currentInstance.activeService = newState;
                // update header menus.
                MainActivities.currentInstance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TorvoVia.setupHeaderMenu(MainActivities.currentInstance);
                    }
                });
            }
            // Connects the sync client with the new session and the matching service's id;
            // newState comes from findService on the service id already checked in
            // needsSessionReset.
            CRSync.connect(MainActivities.currentInstance,
                    TorvoVia.session.currentSession, newState.id);
        }
    }

    @Override
    public void run() {
        needsLogin = false;
        finished = false;

        // send a new login request.
        sendLoginRequest();
        // if necessary, process result to read
        //  the new security token and services.
        if (!finished) {
            loginResult = createSession(loginRequest.getResponse());
            // Status "1" goes on to applySession. "0" is saved but falls through to the failure
            // callback. Any other status, or no session at all, sets needsLogin.
            needsLogin = loginResult == null ||
                    (!"1".equals(loginResult.messageStatus) &&
                            !"0".equals(loginResult.messageStatus));
            if (!needsLogin) {
                TorvoVia.saveSession(context, loginResult);
                if ("1".equals(loginResult.messageStatus)) {
                    if (applySession(loginResult)) {
                        onLoginFinished(true, loginResult.messageText);
                        return;
                    }
                }
            }
        }

        // The failure callback is wrapped so that an override that throws cannot skip the
        // session-reset check below.
        try {
            onLoginFinished(false, null);
        } catch (Exception e) {
            Log.d("readr", "onComplete trouble", e);
        }
        if (needsSessionReset(null)) {
            TorvoViaApp.restartApp();
        }
    }

    public void onLoginFinished(boolean ok, String result) {
    }
}

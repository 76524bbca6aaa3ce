/*
 * Runs the sign-in screen and also provides static helpers that other screens call for device
 * identifiers, analytics, the title bar, orientation locking and web dialogs. A login starts in
 * attemptLogin or the SSO flow and goes through postLogin's HTTP request. Its response text then
 * goes to loginWithServicesXml, which falls back to an encrypted copy in a local SQLite table when
 * the text is not services XML. After that, validateSession and openMainActivity start the tabbed
 * main screen and save the session for later offline use. State is shared through the static
 * session holder (preferences, editor, request parameters, current session) and static identifier
 * caches, so ensurePrefs has to run before the holder's preferences or editor are used. The
 * advertising id is fetched on a background thread started from onResume, and auto-login waits
 * until that fetch finishes when its progress dialog is shown.
 */
package com.velsavan.app.texasjasmine;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.torvovia.libs.scanengine.ScanEngine;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class TorvoVia extends BaseActivity implements View.OnClickListener {
    /**
     * Dialog whose back press can require a second press. While exitArmed is set, a press more
     * than 2500 ms after the last recorded one shows a centred toast and is swallowed, and only a
     * press within that window closes the dialog. For example, with lastBackPressTime at 0, a
     * press at 10000 ms warns and records 10000, and a press at 11200 ms (1200 ms later) closes
     * the dialog.
     */
    static class DoubleBackDialog extends Dialog {
        boolean exitArmed = false;
        long lastBackPressTime;

        public DoubleBackDialog(Context context, int theme) {
            super(context, theme);
        }

        @Override
        public void onBackPressed() {
            if (this.exitArmed) {
                long now = System.currentTimeMillis();
                if (now - this.lastBackPressTime > 2500) {
                    this.lastBackPressTime = now;
                    Toast toast = Toast.makeText(getContext(), R.string.global_close_again, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
            }
            super.onBackPressed();
        }
    }

    /**
     * Static state shared by the login screen and the screens it opens: the signed-in session, the
     * parameters sent with requests, the sign-in preferences and their editor, and the activity
     * attached most recently. Its static helpers call ensurePrefs first, so they work even before
     * the login screen has set anything up.
     */
    static class SessionHolder {
        Activity activity;
        UserSession currentSession = null;
        LinkedHashMap<String, String> requestParams = new LinkedHashMap();
        SharedPreferences prefs = null;
        SharedPreferences.Editor editor = null;
        UserSession pendingSession = null;

        SessionHolder() {
        }

        static String getPref(Context context, String prefName, String defaultValue) {
            TorvoVia.ensurePrefs(context);
            return TorvoVia.session.prefs.getString(prefName, defaultValue);
        }

        /**
         * Returns true when there is no holder or no signed-in session; by then it has already
         * asked TorvoViaApp to restart the app, so the caller should stop its own setup. Otherwise
         * it records the activity, which getAnalyticsParams later uses to add identifier
         * parameters.
         */
        static boolean attachActivity(Activity activity) {
            if (TorvoVia.session == null || TorvoVia.session.currentSession == null) {
                TorvoViaApp.restartApp();
                return true;
            }
            TorvoVia.ensurePrefs(activity);
            TorvoVia.session.activity = activity;
            return false;
        }

        /**
         * True only once ensurePrefs has filled in both the preferences and the editor;
         * isOrientationLocked checks this before touching the editor.
         */
        static boolean isReady() {
            return TorvoVia.session != null && TorvoVia.session.prefs != null && TorvoVia.session.editor != null;
        }

        /**
         * Writes with apply, so later reads see the value at once while the disk write happens
         * asynchronously; a null value removes the key, which setVersionMarker and
         * getOrCreateInstallId rely on.
         */
        static void putPref(Context context, String prefName, String value) {
            TorvoVia.ensurePrefs(context);
            TorvoVia.session.editor.putString(prefName, value);
            TorvoVia.session.editor.apply();
        }
    }

    /**
     * Lets a dialog with no activity prepare its popup menu: showOverflowMenu calls prepareMenu on
     * the inflated menu before showing it and routes item clicks to the same object.
     */
    public static abstract class OptionsMenuCallback implements PopupMenu.OnMenuItemClickListener {
        public abstract boolean prepareMenu(Menu menu);
    }

    protected static final int sdkVersion = Build.VERSION.SDK_INT;
    protected static SessionHolder session = new SessionHolder();
    /**
     * Preference key of the encrypted cached advertising id; the same key with "Ver" appended
     * holds the app version for which the AAID progress wait was last completed.
     */
    private static String aaidCacheKey = "aaaa1";
    /**
     * Set while a fetch is starting or running, so a second onResume does not start another
     * background fetch.
     */
    private static boolean aaidLoading = false;
    /**
     * Pause after an attempt that returned a limited-tracking or invalid id; with maxAaidAttempts
     * at 6 the fetch can wait about 30 seconds in all.
     */
    private static int aaidRetryDelayMs = 5000;
    /**
     * Set by loadAppIdentifier; while it is null, sendAnalytics drops every event.
     */
    private static String appIdentifier = null;
    private static String cachedAaid = null;
    private static String cachedInstallId = null;
    /**
     * Result of getUdid once the fallback chain has resolved it; the serial-number path returns
     * without storing it.
     */
    private static String cachedUdid = null;
    protected static String lastUsername = null;
    private static int maxAaidAttempts = 6;
    /**
     * Last status read by isPlayServicesAvailable, kept only as a record.
     */
    private static int playServicesStatus = -1;
    /**
     * Random id built lazily by getSessionId and cleared by every ensurePrefs call, so identifier
     * parameters collected after such a call carry a new one.
     */
    private static String sessionId = null;
    /**
     * The login request in flight; loginWithRequestResult reads its response once it completes.
     */
    HttpRequest request = null;
    private CheckBox rememberMeBox;
    private EditText usernameInput;
    private EditText passwordInput;
    /**
     * 0 while no main screen was started from here, 101 or 102 (remember-me on or off) after
     * openMainActivity. It is saved across recreation so onCreate does not refill stored
     * credentials while the main screen is open.
     */
    private int loginRequestCode = 0;
    private Dialog ssoDialog = null;
    private DataWedgeReceiver autoFillHelper = null;
    private ProgressDialog aaidProgress = null;
    /**
     * Environment part ("::::env" or "::::env::::port") of the last SSO entry. It is appended to
     * the username returned by the SSO callback so postLogin sends the login to the same
     * environment.
     */
    private String ssoSuffix = null;
    private static String installIdCacheKey = "aaaa2";
    private static String installTimeCacheKey = "aaaa3";
    private static String cipherKey = "CACHE_KEY_PLACEHOLDER";

    /**
     * Anything isXmlServices rejects (null, an error page, a failed connection) is treated as
     * offline. In that case the stored copy for these credentials is loaded and parsed, and only a
     * session with OK status is let through. In the online case the response is parsed inside the
     * openMainActivity call, while the offline session is passed in already parsed.
     */
    private void loginWithServicesXml(String servicesXml, String username, String password, boolean fromLookup) {
        UserSession userSession = null;
        boolean isOnline = isXmlServices(servicesXml);
        if (!isOnline) {
            servicesXml = loadOfflineServices(this, username, password);
            userSession = parseServices(servicesXml, username, password);
            if (userSession == null || !userSession.isStatusOk()) {
                showAlert(getString(R.string.global_internet_fail), R.string.global_ok);
                return;
            }
            trackEvent("Login Offline", null);
        }
        openMainActivity(userSession == null ? parseServices(servicesXml, username, password) : userSession, isOnline, fromLookup);
    }

    /**
     * Pins the activity to the orientation it is showing now and returns the requested value the
     * system then reports, which toggleOrientation stores.
     */
    public static int lockOrientation(Activity activity) {
        activity.setRequestedOrientation(currentFixedOrientation(activity));
        return activity.getRequestedOrientation();
    }

    public static void trackEvent(String eventName, Map<String, String> props) {
        sendAnalytics(eventName, props);
    }

    /**
     * The exception's toString form is sent as the only property.
     */
    public static void trackException(String eventName, Exception error) {
        LinkedHashMap<String, String> props = new LinkedHashMap();
        props.put("Exception", "" + error);
        sendAnalytics(eventName, props);
    }

    /**
     * The MD5 of the username is both the row key and the decryption key. queryLogin returns only
     * a row that is still within its lifespan and whose stored password matches. Any failure is
     * logged and gives null, which loginWithServicesXml treats as no offline data.
     */
    protected static String loadOfflineServices(Context context, String username, String password) {
        SQLiteDatabase db = null;
        String xml = null;
        try {
            String userHash = CryptoUtils.md5String(username);
            db = openLoginDatabase(context, context.getString(R.string.sql_login_table) + ".db", R.string.sql_login_table, null);
            String encrypted = queryLogin(db, userHash, password, true);
            if (encrypted != null) {
                xml = CryptoUtils.decryptText(encrypted, userHash);
            }
        } catch (Exception e) {
            Log.e("readrenc", "Trouble during offline login", e);
        }
        // The database is closed on both the success and the failure path, since the catch does
        // not return.
        if (db != null) {
            db.close();
        }
        return xml;
    }

    /**
     * Adds the device and app fields to the shared request parameters without clearing them, so
     * callers clear first and add the credentials before calling it; keys already present are
     * overwritten.
     */
    public static void fillRequestParams(Context context) {
        if (session.requestParams == null) {
            session.requestParams = new LinkedHashMap();
        }
        session.requestParams.put("app_id", context.getResources().getString(R.string.app_id));

        session.requestParams.put("udid", getUdid(context));

        session.requestParams.put("os", "android-" + Build.VERSION.RELEASE);
        session.requestParams.put("make", Build.PRODUCT);
        session.requestParams.put("brand", Build.BRAND);
        session.requestParams.put("android_api", "" + sdkVersion);
        // The key is sent only when NFC is supported; otherwise it is absent rather than "0".
        if (NfcHelper.isNfcSupported(context)) {
            session.requestParams.put("nfc_device", "1");
        }
        session.requestParams.put("isCompromised", StringUtils.databaseFlag(context));
        session.requestParams.put("appversion", getAppVersion(context));
    }

    /**
     * Closes any handle passed in, opens or creates the private database file, and makes sure the
     * named table exists. An existing table goes through SqliteMigrationHelper with the current
     * CREATE statement, and the handle that helper returns replaces this one. A missing table is
     * created from getCreateTableSql when that method has SQL for it.
     */
    protected static SQLiteDatabase openLoginDatabase(Context context, String databaseName, int tableNameResId, SQLiteDatabase db) {
        if (db != null) {
            db.close();
        }
        db = context.openOrCreateDatabase(databaseName, Context.MODE_PRIVATE, null);
        try {
            Cursor journal = db.rawQuery("PRAGMA journal_mode=DELETE", null);
            // reading the cursor makes the pragma run
            journal.moveToFirst();
            journal.close();
        } catch (Exception e) {
            Log.e("db", "Failed to change journal_mode", e);
        }
        String tableName = context.getString(tableNameResId);
        if (tableName != null) {
            String createTable = getCreateTableSql(context, tableNameResId);
            if (tableExists(db, tableName)) {
                db = SqliteMigrationHelper.upgradeSharedColumns(context, databaseName, tableName, db, createTable);
            } else if (createTable != null) {
                db.execSQL(createTable);
            }
        }
        return db;
    }

    static void applyUdidParams(HttpRequest request, Context context) {
        request.setParams(collectUdidParams(context));
    }

    /**
     * The UserSession constructor does the parsing; a null text or any parsing exception gives
     * null, which the login paths treat as a failed login.
     */
    private UserSession parseServices(String xml, String username, String sessionKey) {
        if (xml != null) {
            try {
                return new UserSession(xml, username, sessionKey, this);
            } catch (Exception e) {
                Log.e("readr", "Failed to parse services XML", e);
            }
        }
        return null;
    }

    private static void sendAnalytics(String eventName, Map<String, String> props) {
        if (appIdentifier != null) {
            Analytics.trackEvent(eventName, props);
        }
    }

    /**
     * Both fields must be non-blank. The order of checks matters: an SSO-style username opens the
     * SSO page, and an emergency-mode value stored for these credentials opens the main screen
     * offline without any request. Only after both checks is the normal HTTP login posted.
     */
    private void attemptLogin() {
        String username = getUsernameText();
        String sessionKey = getPasswordText();
        if (hasCredentials(username, sessionKey)) {
            // Filling the shared parameters here lets getAnalyticsParams describe this attempt for
            // the emergency-mode event; postLogin rebuilds them for the actual request.
            session.requestParams.clear();
            session.requestParams.put("username", username);
            session.requestParams.put("password", sessionKey);
            fillRequestParams(this);
            if (handleSsoLogin(username)) {
                return;
            }
            String emergencyServicesXml = EmergencyMode.getEmcValue(this, username, sessionKey);
            if (StringUtils.isNotBlank(emergencyServicesXml)) {
                UserSession emergencySession = parseServices(emergencyServicesXml, username, sessionKey);
                trackEvent("Emergency Mode - Sign In", getAnalyticsParams());
                // Opened as offline and not from the list, so nothing is saved to the login table
                // and no login message is passed.
                openMainActivity(emergencySession, false, false);
                return;
            }
            postLogin(username, sessionKey, null);
            return;
        }
        Toast.makeText(this, getString(R.string.login_empty_credentials), Toast.LENGTH_LONG).show();
    }

    /**
     * When a title is given, the layout must contain appTitleTextOnly. The back button is
     * optional; if present, it goes through the dialog's own onBackPressed, so any double-back
     * check applies to it as well.
     */
    public static DoubleBackDialog createTitleDialog(Context context, int layoutResId, String title, int backIconResId, int titleIconResId, int appTitleTextViewId) {
        DoubleBackDialog dialog = new DoubleBackDialog(context, R.style.AStyleDialogAsActivity);
        dialog.setContentView(layoutResId);
        dialog.setCancelable(true);
        if (title != null) {
            TextView titleText = (TextView) dialog.findViewById(R.id.appTitleTextOnly);
            titleText.setText(title);
            titleText.setCompoundDrawablesWithIntrinsicBounds(titleIconResId, 0, 0, 0);
        }
        View.OnClickListener menuClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                dialog.onBackPressed();
            }
        };
        View backButton = dialog.findViewById(R.id.appTitleBack);
        if (backButton != null) {
            backButton.setOnClickListener(menuClickListener);
        }
        return dialog;
    }

    /**
     * Encrypts with the fixed cache key before storing; a null value skips encryption and so
     * removes the key. Encryption failures are logged and reported but not rethrown, which leaves
     * the old stored value in place.
     */
    public static void cacheEncrypted(Context context, String prefKey, String value) {
        try {
            if (value != null) {
                value = CryptoUtils.encryptString(value, cipherKey);
            }
            SessionHolder.putPref(context, prefKey, value);
        } catch (Exception e) {
            Log.e("readr", "Cached " + prefKey + " trouble[2]", e);
            trackEvent("Cached " + prefKey + " trouble[2]", null);
        }
    }

    /**
     * True only when the marker written by setVersionMarker matches the running version, compared
     * without case; a missing marker lets the AAID progress dialog appear again.
     */
    private static boolean isAppVersionCached(Context context) {
        String cachedVersion = SessionHolder.getPref(context, aaidCacheKey + "Ver", null);
        if (cachedVersion != null) {
            return cachedVersion.equalsIgnoreCase(getAppVersion(context));
        }
        return false;
    }

    /**
     * A value left under INSTALL_UDID is taken over once and its key removed, so later calls build
     * a new id instead. The new id is "IID__" followed by CryptoUtils.toHex of the current time in
     * milliseconds, written as decimal text. getInstallId calls this only when no install id is
     * cached.
     */
    private static String getOrCreateInstallId(Context context) {
        String backupInstallId;
        String migrated = SessionHolder.getPref(context, "INSTALL_UDID", null);
        if (migrated != null) {
            backupInstallId = migrated;
            SessionHolder.putPref(context, "INSTALL_UDID", null);
        } else {
            backupInstallId = "IID__" + CryptoUtils.toHex(("" + System.currentTimeMillis()).getBytes());
        }
        return backupInstallId;
    }

    /**
     * Posts to the main looper 10 ms later. removeDialog drops the managed dialog kept for that
     * id, so showDialog builds it afresh instead of reusing the old one.
     */
    public static void showDialogDelayed(final Activity activity, final int dialogId) {
        new Handler(activity.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                activity.removeDialog(dialogId);
                activity.showDialog(dialogId);
            }
        }, 10);
    }

    /**
     * A null result is not cached, so each call reads the encrypted preference again until a value
     * exists.
     */
    private static String getCachedAaid(Context context) {
        if (cachedAaid == null) {
            cachedAaid = readEncryptedCache(context, aaidCacheKey);
        }
        return cachedAaid;
    }

    private void clearVersionMarker() {
        setVersionMarker(this, false);
    }

    /**
     * Only below API 26 is the secure Android id read, and then only if isValidDeviceId accepts
     * it; it is returned with a "UAD__" prefix. On API 26 and later this source gives null.
     */
    private static String getSsaid(Context context) {
        if (Build.VERSION.SDK_INT < 26) {
            String ssaid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (isValidDeviceId(ssaid)) {
                return "UAD__" + ssaid;
            }
        }
        return null;
    }

    /**
     * The MD5 of session.appId is the row key and also the key for encrypting both the secret and
     * the services XML. A session with OK status and a lifespan is inserted or updated, stamped
     * with the current time. Any other session has its row deleted, so it can no longer be used
     * offline. Returns false only when an exception is thrown.
     */
    public static boolean saveSession(Context context, UserSession session) {
        SQLiteDatabase db = null;
        try {
            String xml = session.xml;
            String lifespan = session.lifespanText;
            String tableName = context.getString(R.string.sql_login_table);
            String appIdHash = CryptoUtils.md5String(session.appId);
            String encryptedPassword = CryptoUtils.encryptString(session.appSecret, appIdHash);
            String encryptedXml = CryptoUtils.encryptString(xml, appIdHash);
            ContentValues values = new ContentValues();
            values.put("username", appIdHash);
            values.put("encryptedpw", encryptedPassword);
            values.put("servicesxml", encryptedXml);
            values.put("logintime", MainActivities.formatDbTimestamp(System.currentTimeMillis()));
            // Stored with a leading minus so that DATETIME(now, lifespan) in queryLogin gives the
            // earliest login time still valid; a lifespan such as "7 days" becomes "-7 days".
            values.put("lifespan", "-" + lifespan);
            db = openLoginDatabase(context, tableName + ".db", R.string.sql_login_table, null);
            if (session.isStatusOk() && lifespan != null) {
                // A new row is inserted, and then any row keyed by the plain appId is deleted, so
                // only the hashed key remains for this user.
                if (queryStoredServices(db, appIdHash) == null) {
                    db.insert(tableName, null, values);
                    db.delete(tableName, "username=?", new String[]{session.appId});
                } else {
                    db.update(tableName, values, "username=?", new String[]{appIdHash});
                }
                db.close();
                return true;
            }
            db.delete(tableName, "username=?", new String[]{appIdHash});
            db.close();
            return true;
        } catch (Exception e) {
            Log.e("readr", "Trouble saving session", e);
            if (db != null) {
                db.close();
            }
            return false;
        }
    }

    /**
     * Returns the decrypted value stored under the key, or null when nothing is stored or
     * decryption fails. Failures are logged and sent as an analytics event named after the key.
     */
    public static String readEncryptedCache(Context context, String prefKey) {
        String pref = SessionHolder.getPref(context, prefKey, null);
        if (pref != null) {
            try {
                return CryptoUtils.decryptText(pref, cipherKey);
            } catch (Exception e) {
                Log.e("readr", "Cached " + prefKey + " trouble[1]", e);
                trackEvent("Cached " + prefKey + " trouble[1]", null);
            }
        }
        return null;
    }

    /**
     * Reads a row without the password and lifespan checks, so saveSession finds an existing row
     * even when it has expired.
     */
    private static String queryStoredServices(SQLiteDatabase db, String username) {
        return queryLogin(db, username, null, false);
    }

    /**
     * Only when the requested value is unspecified, behind or user is the current configuration
     * orientation mapped: portrait to portrait, landscape to landscape and square to unspecified.
     * Any other requested value, or an unmapped configuration, is returned unchanged.
     */
    public static int currentFixedOrientation(Activity activity) {
        int orientation = activity.getRequestedOrientation();
        if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_BEHIND
                || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_USER) {
            switch (activity.getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case Configuration.ORIENTATION_LANDSCAPE:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Configuration.ORIENTATION_SQUARE:
                    return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            }
        }
        return orientation;
    }

    /**
     * Returns the encrypted services XML of the first matching row, or null when there is no row.
     * With requirePassword, the row must also satisfy logintime > DATETIME(now, lifespan), meaning
     * it was saved within its lifespan. Its stored password, decrypted with the same key, must
     * also equal the password given. A null password or a decryption error counts as a mismatch.
     */
    private static String queryLogin(SQLiteDatabase db, String username, String password, boolean requirePassword) {
        String now = MainActivities.formatDbTimestamp(System.currentTimeMillis());
        // For example, a row saved with lifespan "-7 days" is still returned five days later,
        // since its logintime is after now minus seven days, and is skipped after eight days.
        String where = "username=?" + (requirePassword ? " AND `logintime` > `xNOW`" : "");
        Cursor c = db.rawQuery("SELECT servicesxml, encryptedpw, DATETIME('" + now + "', lifespan) as xNOW FROM loginData WHERE " + where, new String[]{username});
        String servicesXml = null;
        if (c.getCount() > 0) {
            c.moveToNext();
            if (requirePassword) {
                String storedPassword = c.getString(c.getColumnIndexOrThrow("encryptedpw"));
                boolean matches;
                if (password == null) {
                    matches = false;
                } else {
                    try {
                        matches = password.equals(CryptoUtils.decryptText(storedPassword, username));
                    } catch (Exception e) {
                        matches = false;
                    }
                }
                if (!matches) {
                    c.close();
                    return null;
                }
            }
            servicesXml = c.getString(c.getColumnIndexOrThrow("servicesxml"));
        }
        c.close();
        return servicesXml;
    }

    /**
     * The format string goes through String.format with no arguments (so "%%" becomes "%"). It is
     * placed in front of the message with one space between them before the HTML is parsed.
     */
    public static Spanned formatHtml(String message, String format) {
        return Html.fromHtml(String.format(format) + " " + message);
    }

    /**
     * The header view is optional. On API 21 and later, the window must draw the system bar
     * backgrounds and not use a translucent status bar for the status and navigation bar colours
     * to show.
     */
    static void tintDialogBars(Dialog dialog, int headerViewId, int color) {
        View header = dialog.findViewById(headerViewId);
        if (header != null) {
            header.setBackgroundColor(color);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(color);
                window.setNavigationBarColor(color);
            }
        }
    }

    /**
     * Looks first at the in-memory value, then the encrypted preference, and only then builds a
     * new id. Only in that last case are the install time and then the id written, so the stored
     * install timestamp marks when the id was first created.
     */
    private static String getInstallId(Context context) {
        if (cachedInstallId == null) {
            cachedInstallId = readEncryptedCache(context, installIdCacheKey);
            if (cachedInstallId == null) {
                cachedInstallId = getOrCreateInstallId(context);
                cacheEncrypted(context, installTimeCacheKey, StringUtils.currentUtcTimestamp());
                cacheEncrypted(context, installIdCacheKey, cachedInstallId);
            }
        }
        return cachedInstallId;
    }

    static void tintPageTitle(Dialog dialog) {
        tintDialogBars(dialog, R.id.pageTitleLayout, dialog.getContext().getResources().getColor(android.R.color.black));
    }

    /**
     * Looks the row up by the MD5 of the username (computed here through HashUtil) and returns its
     * logintime text. Returns null when there is no row or any error occurs.
     */
    public static String getLoginTime(Context context, String username) {
        SQLiteDatabase db = null;
        String logintime = null;
        try {
            String userHash = HashUtil.md5Hex(username);
            db = openLoginDatabase(context, context.getString(R.string.sql_login_table) + ".db", R.string.sql_login_table, null);
            Cursor c = db.query("loginData", new String[]{"logintime"}, "username=?", new String[]{userHash}, null, null, null);
            if (c.getCount() > 0) {
                c.moveToNext();
                logintime = c.getString(c.getColumnIndexOrThrow("logintime"));
            }
            c.close();
        } catch (Exception e) {
            Log.e("readrenc", "Trouble getting login time", e);
        }
        if (db != null) {
            db.close();
        }
        return logintime;
    }

    /**
     * Writes the running version under the AAID marker key when set is true, and removes the key
     * when it is false.
     */
    private static void setVersionMarker(Context context, boolean set) {
        String prefKey = aaidCacheKey + "Ver";
        String prefValue = null;
        if (set) {
            prefValue = getAppVersion(context);
        }
        SessionHolder.putPref(context, prefKey, prefValue);
    }

    private String getPasswordText() {
        return this.passwordInput.getText().toString();
    }

    /**
     * The flag is saved before the cards are switched, and their visibility comes from the stored
     * value read back. The company field is prefilled with the last SSO account stored by
     * handleSsoLogin, which may include an environment suffix.
     */
    private void setSsoMode(boolean enabled) {
        ensurePrefs(this);
        session.editor.putBoolean("cr_sso_mode", enabled).apply();
        boolean ssoMode = isSsoMode();
        findViewById(R.id.creadrSignInCard).setVisibility(ssoMode ? View.GONE : View.VISIBLE);
        findViewById(R.id.creadrSingleSignOnCard).setVisibility(ssoMode ? View.VISIBLE : View.GONE);
        String account = session.prefs.getString("cr_sso_account", null);
        if (account != null) {
            ((EditText) findViewById(R.id.creadrCompanyInput)).setText(account);
        }
    }

    public static String getSessionId() {
        if (sessionId == null) {
            sessionId = "SID__" + UUID.randomUUID().toString();
        }
        return sessionId;
    }

    /**
     * Shows a non-cancellable spinner only when the screen is visible, no AAID is known, play
     * services are usable and this app version has not yet completed the wait. While the spinner
     * is shown, onResume holds back auto-login until onAaidReady runs.
     */
    private void showAaidProgress() {
        if (StringUtils.isActivityVisible(this) && cachedAaid == null && isPlayServicesAvailable(this) && !isAppVersionCached(this)) {
            aaidProgress = ProgressDialog.show(this, null, getString(R.string.login_aaid_loading), true, false);
        }
    }

    /**
     * Copies the shared request parameters without the password, token, user id and device id, and
     * adds the identifier parameters when an activity has been attached. Returns null when no
     * holder or parameters exist.
     */
    public static LinkedHashMap<String, String> getAnalyticsParams() {
        if (session == null || session.requestParams == null) {
            return null;
        }
        LinkedHashMap<String, String> params = new LinkedHashMap(session.requestParams);
        params.remove("password");
        params.remove("token");
        params.remove("userid");
        params.remove("deviceid");
        if (session.activity != null) {
            params.putAll(collectUdidParams(session.activity));
        }
        return params;
    }

    /**
     * The page settings travel as JSON text after "?" in the about-page address handed to
     * openWebDialog, and each link value carries a "torvovia:browser:" prefix. A JSON failure
     * sends "{}", so the page still opens.
     */
    public static void showAbout(Activity activity) {
        trackEvent("View Opened - About", null);
        JSONObject prefs = new JSONObject();
        String prefsPayload;
        try {
            prefs.put("title", activity.getString(R.string.global_about));
            prefs.put("app_name", activity.getString(R.string.app_name));
            prefs.put("copyright_name", activity.getString(R.string.white_label_copyright));
            prefs.put("app_version", getAppVersion(activity).replace("-", " "));
            prefs.put("se_version", ScanEngine.getVersion());
            prefs.put("href_website", "torvovia:browser:" + activity.getString(R.string.url_about_website));
            prefs.put("href_legal", "torvovia:browser:" + activity.getString(R.string.url_about_legal));
            prefs.put("href_contact", "torvovia:browser:" + activity.getString(R.string.url_contact_page));
            prefsPayload = prefs.toString();
        } catch (JSONException e) {
            Log.e("readr", "Failed to get about config", e);
            prefsPayload = "{}";
        }
        openWebDialog(activity, activity.getString(R.string.global_about), "www://about.html?" + prefsPayload, null, false, null);
    }

    /**
     * Only the scans and login tables have CREATE statements; any other id returns null, which
     * openLoginDatabase takes as nothing to create.
     */
    public static String getCreateTableSql(Context context, int tableNameResId) {
        if (tableNameResId == R.string.sql_scans_table) {
            return context.getString(R.string.sql_create_scans_table);
        }
        if (tableNameResId != R.string.sql_login_table) {
            return null;
        }
        return context.getString(R.string.sql_create_login_table);
    }

    /**
     * Builds the dialog directly when on the main thread. From any other thread, such as the SSO
     * worker in handleSsoIntent, it re-runs itself on the UI thread through showAlertOnUi.
     */
    private void showAlert(final String message, final int okButtonResId) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.global_alert))
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setMessage(message)
                    .setPositiveButton(okButtonResId, null)
                    .create()
                    .show();
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    showAlertOnUi(message, okButtonResId);
                }
            });
        }
    }

    /**
     * The device id is read when READ_PHONE_STATE is granted or the system is API 28 or lower, and
     * it is returned only if isValidDeviceId accepts it. An exception from the call, such as a
     * SecurityException, gives null.
     */
    private static String getTelephonyId(Context context) {
        String telephonyId = null;
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED || sdkVersion <= 28) {
                if (telephony != null) {
                    telephonyId = telephony.getDeviceId();
                }
                if (isValidDeviceId(telephonyId)) {
                    return telephonyId;
                }
            }
            return null;
        } catch (Exception e) {
            Log.e("readr", "Not allowed to call getDeviceId()", e);
            return null;
        }
    }

    /**
     * The contact page gets the signed-in user, app version and account (when there is a session),
     * the device and the language in its query.
     */
    public static void showContact(Activity activity) {
        Uri.Builder contactQuery = Uri.parse(activity.getString(R.string.url_contact_page)).buildUpon();
        // All three values are read before any is appended, so when there is no session the null
        // access throws and none of them are added.
        try {
            SessionHolder holder = session;
            String username = holder.currentSession.appId;
            String appVersion = holder.requestParams.get("appversion");
            String accountInfo = session.currentSession.accountId;
            contactQuery.appendQueryParameter("username", username).appendQueryParameter("appversion", appVersion)
                    .appendQueryParameter("accountid", accountInfo == null ? "" : accountInfo);
        } catch (Exception ignored) {
        }
        String device = new StringBuilder().append("Android ").append(Build.VERSION.RELEASE).append(", ").append(Build.PRODUCT).append(", ").append(Build.BRAND).toString();
        String code = LanguageUtils.getCurrentLanguage();
        // A missing language, or the "system" setting, is replaced by the system language so the
        // page always gets a concrete code.
        if (code == null || "system".equalsIgnoreCase(code)) {
            code = LanguageUtils.getSystemLanguage(activity);
        }

        String contactUrl = contactQuery.appendQueryParameter("device", device).appendQueryParameter("langCode", code).toString();
        openWebDialog(activity, activity.getString(R.string.global_contact_us), contactUrl, null, true, null);
    }

    /**
     * Tries identifiers in a fixed order and takes the first usable one. The order is: the
     * upper-cased hardware serial on devices FamocoHandler accepts, the telephony id, the secure
     * Android id (below API 26), the cached advertising id, and finally the install id. For
     * example, on an API 30 device without phone permission and with no AAID fetched yet, the
     * telephony and Android id steps give null, so the install id is used. That install id stays
     * cached for the rest of the process even after the AAID arrives.
     */
    public static String getUdid(Context context) {
        if (cachedUdid != null) {
            return cachedUdid;
        }
        if (FamocoHandler.isFamocoDevice()) {
            String serial = Build.SERIAL.toUpperCase();
            if (isValidDeviceId(serial)) {
                return serial;
            }
        }
        String udid = getTelephonyId(context);
        if (udid == null) {
            udid = getSsaid(context);
            if (udid == null) {
                udid = getCachedAaid(context);
                if (!isValidDeviceId(udid)) {
                    udid = getInstallId(context);
                }
            }
        }
        cachedUdid = udid;
        return udid == null ? "unknown_android_id" : udid;
    }

    /**
     * The default page gets the language code as its query, and a help address from the signed-in
     * session replaces it entirely. Without a session, the null access is caught and the default
     * stays.
     */
    public static void showHelp(Activity activity) {
        String code = LanguageUtils.getCurrentLanguage();
        if (code == null || "system".equalsIgnoreCase(code)) {
            code = LanguageUtils.getSystemLanguage(activity);
        }
        String href = activity.getString(R.string.url_help_page) + "?langCode=" + code;
        try {
            if (session.currentSession.customHelpUrl != null) {
                href = session.currentSession.customHelpUrl;
            }
        } catch (Exception ignored) {
        }
        openWebDialog(activity, activity.getString(R.string.global_help), href, null, false, null);
    }

    /**
     * Every source is queried on each call, independently of which one getUdid chose, and only
     * non-null values are sent. Calling getInstallId here also creates and stores an install id on
     * first use. udid_session is always present.
     */
    static LinkedHashMap<String, String> collectUdidParams(Context context) {
        String aaid = getCachedAaid(context);
        String ssaid = getSsaid(context);
        String telephonyId = getTelephonyId(context);
        String installId = getInstallId(context);
        String installTime = readEncryptedCache(context, installTimeCacheKey);
        LinkedHashMap<String, String> params = new LinkedHashMap();
        if (aaid != null) {
            params.put("udid_aaid", aaid);
        }
        if (ssaid != null) {
            params.put("udid_ssaid", ssaid);
        }
        if (telephonyId != null) {
            params.put("udid_phone", telephonyId);
        }
        if (installId != null) {
            params.put("udid_install", installId);
        }
        if (installTime != null) {
            params.put("install_timestamp", installTime);
        }
        params.put("udid_session", getSessionId());
        return params;
    }

    /**
     * All menu resources are inflated into one popup in the order given. An activity gets its
     * onPrepareOptionsMenu call so item titles, such as the orientation lock, are current; without
     * an activity, the dialog's callback prepares the menu instead.
     */
    private static void showOverflowMenu(View anchor, int[] menuResources, PopupMenu.OnMenuItemClickListener menuItemClickListener, Activity activity, OptionsMenuCallback fragmentCallback) {
        PopupMenu menu = new PopupMenu(new ContextThemeWrapper(anchor.getContext(), R.style.Theme_AppCompat), anchor);
        MenuInflater inflater = menu.getMenuInflater();
        for (int resId : menuResources) {
            inflater.inflate(resId, menu.getMenu());
        }
        if (activity != null) {
            activity.onPrepareOptionsMenu(menu.getMenu());
        } else if (fragmentCallback != null) {
            fragmentCallback.prepareMenu(menu.getMenu());
        }
        menu.setOnMenuItemClickListener(menuItemClickListener);
        menu.show();
    }

    /**
     * A username of the form "user::::env" or "user::::env::::port", where env is one that
     * isKnownEnv accepts, sends the request to another host. The first label of the host is
     * replaced by env, the port is appended, and the plain user name is returned together with the
     * new address. For example, "amy::::dev::::8443" with a host "app.b.c" and path "/x" gives
     * "amy" and the scheme followed by "//dev.b.c:8443/x". Any other username, or an address
     * without "//", comes back unchanged.
     */
    public static String[] rewriteUrlForEnv(String username, String url) {
        if (StringUtils.isNotBlank(username) && username.contains("::::")) {
            String[] userParts = username.split("::::");
            if (StringUtils.isNonEmptyArray(userParts) && userParts.length > 1) {
                String[] schemeParts = url.split("//");
                if (StringUtils.isNonEmptyArray(schemeParts) && schemeParts.length > 1) {
                    String path = schemeParts[1];
                    String pathPart = path.substring(path.indexOf("/"));
                    String[] hostParts = path.split("/");
                    if (StringUtils.isNonEmptyArray(hostParts) && hostParts.length > 0 && isKnownEnv(userParts[1])) {
                        String[] hostSegments = hostParts[0].split("\\.");
                        if (hostSegments.length > 0 && hostParts[0].indexOf(hostSegments[0]) != -1) {
                            hostParts[0] = hostParts[0].replace(hostSegments[0], userParts[1]);
                            String port = "";
                            if (userParts.length > 2 && StringUtils.isNotBlank(userParts[2])) {
                                port = ":" + userParts[2];
                            }
                            url = schemeParts[0] + "//" + hostParts[0] + port + pathPart;
                            return new String[]{userParts[0], url};
                        }
                    }
                }
            }
        }
        return new String[]{username, url};
    }

    /**
     * The dialog is given the activity as its owner before it is shown, and it is returned so
     * callers such as handleSsoLogin can dismiss it later.
     */
    public static Dialog openWebDialog(Activity activity, String title, String url, String rawHtml, boolean internalLinks, AppSettings theme) {
        Dialog dialog = CustomWebView.createServiceDialog(activity, title, url, rawHtml, internalLinks, theme);
        dialog.setOwnerActivity(activity);
        dialog.show();
        return dialog;
    }

    private String getUsernameText() {
        return this.usernameInput.getText().toString();
    }

    private void loginWithServices(String servicesXml, String username, String password) {
        loginWithServicesXml(servicesXml, username, password, false);
    }

    /**
     * Joins the version name and code, so name "4.2" with code 57 gives "4.2-r57"; showAbout
     * replaces the dash with a space. Any failure returns "unknown".
     */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName + "-r" + packageInfo.versionCode;
        } catch (Exception ex) {
            Log.e("readr", "Failed to get appversion", ex);
            return "unknown";
        }
    }

    /**
     * Everything here runs on the main thread; a call from another thread is re-posted through
     * postLoginOnUi with the same arguments. The parameters are rebuilt from scratch, with the
     * environment suffix removed from the username and either the password or, for SSO, the auth
     * token. lastUsername keeps the name as typed, suffix included. The completion callback passes
     * the response to loginWithServicesXml through loginWithRequestResult.
     */
    private void postLogin(String username, String password, String authToken) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            lastUsername = username;
            String loginUsername = username;
            String loginUrl = getString(R.string.login_url);
            String[] envLoginUrl = rewriteUrlForEnv(loginUsername, loginUrl);
            loginUsername = envLoginUrl[0];
            loginUrl = envLoginUrl[1];
            session.requestParams.clear();
            session.requestParams.put("username", loginUsername);
            if (authToken == null) {
                session.requestParams.put("password", password);
            } else {
                session.requestParams.put("auth_token", authToken);
            }
            fillRequestParams(this);
            this.request = HttpClientFactory.getInstance().newSession();
            this.request.setUrl(loginUrl);
            this.request.setMethod("POST");
            this.request.setParams(session.requestParams);
            applyUdidParams(this.request, this);
            this.request.execute(this, new Runnable() {
                public void run() {
                    loginWithRequestResult(username, password);
                }
            }, R.string.global_connecting);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                postLoginOnUi(username, password, authToken);
            }
        });
    }

    /**
     * Asks play services to update the security provider; a repairable failure also posts the
     * system's error notification. Each kind of failure is reported under its own event name and
     * returns false.
     */
    private static boolean initPlayServices(Context context) {
        try {
            ProviderInstaller.installIfNeeded(context);
            return true;
        } catch (GooglePlayServicesRepairableException exc) {
            GoogleApiAvailability.getInstance().showErrorNotification(context, exc.getConnectionStatusCode());
            trackException("GooglePlayServicesRepairableException", exc);
            Log.e("readr", "Play services needs repair", exc);
            return false;
        } catch (GooglePlayServicesNotAvailableException exc2) {
            trackException("GooglePlayServicesNotAvailableException", exc2);
            Log.e("readr", "Play services not available", exc2);
            return false;
        } catch (Exception exc3) {
            trackException("GooglePlayServicesUpdateException", exc3);
            Log.e("readr", "Play services update unexpected error", exc3);
            return false;
        }
    }

    /**
     * Returns false unless the username has at least two "::::"-separated parts and the last one
     * is "sso" in any case. The first part becomes the account, lower-cased with only letters and
     * digits kept, and is placed into the SSO address; the parts in between form the environment
     * suffix. For example, "Blue Sky::::dev::::SSO" gives account "bluesky", ssoSuffix "::::dev"
     * and an address rewritten to the dev host, while "Blue Sky::::SSO" leaves ssoSuffix null.
     */
    private boolean handleSsoLogin(String username) {
        String[] userParts = username.split(Pattern.quote("::::"));
        if (userParts.length < 2 || !userParts[userParts.length - 1].equalsIgnoreCase("sso")) {
            return false;
        }
        String account;
        String suffix = null;
        if (userParts.length > 2) {
            // A fourth part is taken as the port, so "x::::dev::::8443::::sso" gives the suffix
            // "::::dev::::8443".
            suffix = "::::" + userParts[1] + (userParts.length > 3 ? "::::" + userParts[2] : "");
        }
        this.ssoSuffix = suffix;
        account = userParts[0].toLowerCase().replaceAll("[^a-z0-9]", "");
        String ssoUrl = getString(R.string.login_sso_url).replace("__ACCOUNT__", account);
        if (this.ssoSuffix != null) {
            account = account + this.ssoSuffix;
            ssoUrl = rewriteUrlForEnv(account, ssoUrl)[1];
        }
        // The account is stored with its suffix so setSsoMode can show it in the company field
        // next time. The editor must already exist, which ensurePrefs in onCreate arranges.
        session.editor.putString("cr_sso_account", account).apply();
        this.ssoDialog = openWebDialog(this, null, ssoUrl, null, false, null);
        return true;
    }

    /**
     * Shared menu dispatch for the screens that call it; returns false for unknown items so the
     * caller can handle them itself.
     */
    public static boolean handleMenuItem(Activity activity, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.app_about:
                showAbout(activity);
                return true;
            case R.id.app_contact:
                showContact(activity);
                return true;
            case R.id.app_help:
                showHelp(activity);
                return true;
            case R.id.app_orientation:
                toggleOrientation(activity);
                return true;
            default:
                return false;
        }
    }

    /**
     * Looks in sqlite_master for a table with exactly that name.
     */
    protected static boolean tableExists(SQLiteDatabase db, String tableName) {
        Cursor cursor = db.query("sqlite_master", new String[]{"name"}, "type='table' AND name='" + tableName + "'", null, null, null, null);
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    /**
     * Submits the stored credentials only when remember-me is on and an AppRuntime instance is
     * present.
     */
    private void tryAutoLogin() {
        if (AppRuntime.getInstance() != null && isAutoLoginEnabled(this)) {
            attemptLogin();
        }
    }

    /**
     * Nothing happens unless validateSession accepts the session, which also makes it the current
     * session read below. The login message is passed only for an online login not started from
     * registration or learn-more. Online sessions are saved for offline use, and the form
     * credentials are stored or cleared according to remember-me.
     */
    private void openMainActivity(UserSession userSession, boolean isOnline, boolean fromLoginList) {
        if (userSession != null && validateSession(userSession)) {
            Intent mainIntent = new Intent(this, MainActivities.class);
            mainIntent.putExtra("isOffline", !isOnline);
            String loginMessage = null;
            // Equivalent to isOnline && !fromLoginList.
            if (!(fromLoginList || !isOnline)) {
                loginMessage = session.currentSession.messageText;
            }
            mainIntent.putExtra("loginMessage", loginMessage);
            if (isOnline) {
                saveSession(this, session.currentSession);
            }
            saveCredentialsFromForm();
            // A language that the service sets takes effect when its alert's OK restarts the app, so the tab host
            // is not opened; a session without one drops the remote flag.
            if (!StringUtils.isNotBlank(session.currentSession.languageCode)) {
                LanguageUtils.clearRemotePreferences(this);
            } else if (LanguageUtils.changeLanguage(this, session.currentSession.languageCode, true)) {
                return;
            }
            this.loginRequestCode = !this.rememberMeBox.isChecked() ? 102 : 101;
            startActivityForResult(mainIntent, this.loginRequestCode);
        }
    }

    /**
     * The register button id doubles as the request code so onActivityResult can recognise the
     * result.
     */
    private void openRegistration() {
        startActivityForResult(new Intent(this, RegistrationActivity.class), R.id.creadrRegisterButton);
    }

    /**
     * A stored "rotation" value means the orientation is locked: the value is cleared and the
     * activity is freed to follow the user's rotation. Otherwise the current orientation is locked
     * and its value stored as text, which restoreOrientation applies to other screens.
     */
    public static void toggleOrientation(Activity activity) {
        String key = "rotation";
        String savedLockedOrientation = OptionsActivity.getStringPref(key, null, false);
        if (activity == null) {
            return;
        }
        if (savedLockedOrientation != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            OptionsActivity.putStringPref(key, null, false);
            return;
        }
        OptionsActivity.putStringPref(key, "" + lockOrientation(activity), false);
    }

    /**
     * Handles the SSO callback: it closes the SSO page and decodes the "response" query parameter
     * on a worker thread, so postLogin and showAlert switch back to the main thread themselves.
     * Returns true for any SSO URI, so onNewIntent does not pass it on.
     */
    private boolean handleSsoIntent(Intent intent) {
        Uri uri = intent.getData();
        if (!isSsoUri(uri)) {
            return false;
        }
        final String response = uri.getQueryParameter("response");
        if (this.ssoDialog != null) {
            this.ssoDialog.dismiss();
            this.ssoDialog = null;
        }
        new Thread() {
            public void run() {

                try {
                    String transResponse = CryptoUtils.decryptWithWebView(response, "SSO_RESPONSE_KEY_PLACEHOLDER", TorvoVia.this);
                    JSONObject connection = new JSONObject(transResponse);
                    String status = "";
                    // Only status 0 fills status with the message; any other or missing status
                    // leaves it empty, which counts as success.
                    if (connection.optInt("status", -1) == 0) {
                        status = connection.optString("message");
                    }
                    if ("".equals(status)) {
                        String user = connection.optString("username");
                        if (TorvoVia.this.ssoSuffix != null) {
                            user = user + TorvoVia.this.ssoSuffix;
                        }
                        String token = connection.optString("token");
                        // Falls back to authToken when token is missing or empty.
                        if ("".equals(token)) {
                            token = connection.optString("authToken");
                        }
                        TorvoVia.this.postLogin(user, null, token);
                        TorvoVia.trackEvent("Login SSO", null);
                        return;
                    }
                    TorvoVia.this.showAlert(status, R.string.global_ok);
                } catch (Exception ex) {
                    Log.e("readr", "Bad SSO response", ex);
                }
            }
        }.start();
        return true;
    }

    private void reportCompromisedDevice() {
        LinkedHashMap<String, String> props = new LinkedHashMap();
        props.put("Device Make", Build.PRODUCT);
        props.put("Device Brand", Build.BRAND);
        trackEvent("Device Compromised", props);
    }

    private static boolean isPlayServicesAvailable(Context context) {
        try {
            playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            // statuses under which play services are treated as usable
            switch (playServicesStatus) {
                case 0:
                case 2:
                case 18:
                    return true;
                default:
                    return false;
            }
        } catch (Exception exc) {
            trackException("isGooglePlayServicesAvailableException", exc);
            Log.e("readr", "Play services check unexpected error", exc);
            return false;
        }
    }

    /**
     * Applies the stored lock to any other screen; the login and registration screens are skipped,
     * and a stored value that is not a number is ignored.
     */
    public static void restoreOrientation(Activity activity) {
        if ((activity instanceof TorvoVia) || (activity instanceof RegistrationActivity)) {
            return;
        }
        String lockedOrientation = OptionsActivity.getStringPref("rotation", null, false);
        if (lockedOrientation != null) {
            try {
                activity.setRequestedOrientation(Integer.parseInt(lockedOrientation));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Acts only when the progress dialog was shown. It then marks this version as done, so later
     * launches of the same version skip the wait, and runs the auto-login that onResume held back.
     */
    private void onAaidReady() {
        try {
            if (this.aaidProgress != null) {
                this.aaidProgress.dismiss();
                this.aaidProgress = null;
                setVersionMarker(this, true);
                tryAutoLogin();
            }
        } catch (Exception ignored) {
        }
    }

    private void saveCredentialsFromForm() {
        storeCredentials(this.rememberMeBox.isChecked(), getUsernameText(), getPasswordText());
    }

    /**
     * An OK session becomes the shared current session and the method returns true. Otherwise, or
     * if reading the status throws, a non-cancellable alert shows the server message (or the
     * default text when it has none) as HTML with clickable links, and the method returns false.
     */
    private boolean validateSession(UserSession userSession) {
        String message = "Alert: Trouble processing your request.";
        try {
            if (!userSession.isStatusOk()) {
                message = userSession.messageText != null ? userSession.messageText : message;
            } else {
                session.currentSession = userSession;
                message = null;
            }
        } catch (Exception ignored) {
        }
        if (message != null) {
            AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(false)
                    .setTitle(getString(R.string.global_alert))
                    .setIconAttribute(android.R.attr.alertDialogIcon).setMessage(CustomWebView.toSpanned(message)).create();
            dialog.setButton(getString(R.string.global_ok), (DialogInterface.OnClickListener) null);
            dialog.show();
            ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            return false;
        }
        return true;
    }

    /**
     * Any result clears loginRequestCode, so a later recreation may refill the credentials. A
     * registration or learn-more screen that finishes with regisSubmitB signs in with the services
     * XML it returned. The name used is the last one typed, or the one in the request parameters,
     * and the password comes from the parameters; the form is filled and saved first.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.loginRequestCode = 0;
        if ((requestCode == R.id.creadrLearnMoreButton || requestCode == R.id.creadrRegisterButton) && resultCode == R.id.regisSubmitB) {
            String appId;
            if (StringUtils.isNotBlank(lastUsername)) {
                appId = lastUsername;
            } else {
                appId = session.requestParams.get("username");
            }
            String appSecret = session.requestParams.get("password");
            this.usernameInput.setText(appId);
            this.passwordInput.setText(appSecret);
            saveCredentialsFromForm();
            loginWithServicesXml(data.getStringExtra("servicesXML"), appId, appSecret, true);
        }
        // A refresh_services result re-reads the remember-me flag, which the main screen may have
        // changed.
        if (resultCode == R.id.refresh_services) {
            this.rememberMeBox.setChecked(isAutoLoginEnabled(this));
        }
    }

    /**
     * The flag is always written; the name and password are encrypted only when it is on, and
     * removed otherwise. The commit is synchronous and retried: up to five commits with a
     * two-second sleep after each failure, so the calling thread can be blocked for about ten
     * seconds.
     */
    static void storeCredentials(boolean autologin, String username, String password) {
        session.editor.putBoolean("cr_s", autologin);
        if (autologin) {
            try {
                session.editor.putString("cr_u", CryptoUtils.encryptString(username, "CREDENTIALS_KEY_PLACEHOLDER"));
                session.editor.putString("cr_p", CryptoUtils.encryptString(password, "CREDENTIALS_KEY_PLACEHOLDER"));
            } catch (Exception e) {
                Log.e("readr", "Trouble saving credentials for 'Remember Me'", e);
            }
        } else {
            session.editor.remove("cr_u");
            session.editor.remove("cr_p");
        }
        int commitCount = 0;
        while (commitCount < 5 && !session.editor.commit()) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
            commitCount++;
        }
    }

    /**
     * Creates the holder, the "sign_in_data" preferences and the editor only where they are
     * missing, so repeated calls reuse them.
     */
    protected static void ensurePrefs(Context context) {
        if (session == null) {
            session = new SessionHolder();
        }
        if (session.prefs == null) {
            session.prefs = context.getSharedPreferences("sign_in_data", Context.MODE_PRIVATE);
        }
        if (session.editor == null) {
            session.editor = session.prefs.edit();
        }
        // Every call also drops the session id, so identifier parameters collected after this get
        // a fresh udid_session.
        sessionId = null;
    }

    /**
     * The form is saved on every click before dispatch. The remember-me box uses this listener
     * too, so ticking or unticking it stores or wipes the credentials at once.
     */
    public void onClick(View v) {
        saveCredentialsFromForm();
        if (v != null) {
            if (v.getId() == R.id.creadrSignInButton) {
                attemptLogin();
            } else if (v.getId() == R.id.creadrRegisterButton) {
                openRegistration();
            } else if (v.getId() == R.id.creadrLearnMoreButton) {
                startActivityForResult(new Intent(this, LearnMoreActivity.class), R.id.creadrLearnMoreButton);
            } else if (v.getId() == R.id.creadrOpenSingleSignOn) {
                setSsoMode(true);
            } else if (v.getId() == R.id.creadrCloseSingleSignOn) {
                setSsoMode(false);
            } else if (v.getId() == R.id.creadrSsoContinueButton) {
                String company = ((EditText) findViewById(R.id.creadrCompanyInput)).getText().toString().trim();
                if (company.length() == 0) {
                    new AlertDialog.Builder(this).setTitle(getString(R.string.global_alert)).setIconAttribute(android.R.attr.alertDialogIcon).setMessage(R.string.login_sso_error).setPositiveButton(R.string.global_ok, null).create().show();
                    return;
                }
                // The entered company gets an "::::SSO" suffix so that handleSsoLogin accepts it.
                handleSsoLogin(company + "::::SSO");
            }
        }
    }

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // A copy that is not the root of its task closes at once without any setup.
        if (!isTaskRoot()) {
            finish();
        } else {
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
            setContentView(R.layout.main);
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
            setupHeaderMenu(this);
            ensurePrefs(this);
            findViewById(R.id.creadrRegisLayout).setVisibility(View.GONE);
            findViewById(R.id.creadrFlavorLayout).setVisibility(View.GONE);
            findViewById(R.id.creadrLaunchLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.eula1).setVisibility(View.GONE);
            findViewById(R.id.eula2).setVisibility(View.GONE);
            TextView ssoButton = (TextView) findViewById(R.id.creadrOpenSingleSignOn);
            ssoButton.setPaintFlags(ssoButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            ssoButton.setGravity(Gravity.CENTER);
            setupHeaderMenu(this);
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            // After an app update, the AAID marker is cleared so the progress dialog may be shown
            // once more.
            if (isNewAppVersion(this)) {
                clearVersionMarker();
            }
            ResponseParser.errorMessage = getString(R.string.global_connection_trouble);
            this.usernameInput = (EditText) findViewById(R.id.creadrUsernameInput);
            this.passwordInput = (EditText) findViewById(R.id.creadrPasswordInput);
            this.passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only an Enter key event triggers sign-in, and editor actions that arrive
                    // without a key event are ignored. Returning false leaves the default handling
                    // in place.
                    if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        attemptLogin();
                    }
                    return false;
                }
            });
            this.rememberMeBox = (CheckBox) findViewById(R.id.creadrAutoLoginCB);
            this.rememberMeBox.setChecked(isAutoLoginEnabled(this));
            this.rememberMeBox.setOnClickListener(this);
            if (icicle != null) {
                this.loginRequestCode = icicle.getInt("loginRequestCode");
            }
            // Stored credentials are filled in only on a fresh start, not on recreation while the
            // main screen is open; a missing stored value becomes an empty field.
            if (this.rememberMeBox.isChecked() && this.loginRequestCode == 0) {
                try {
                    String eu = session.prefs.getString("cr_u", null);
                    if (eu == null) {
                        eu = "";
                    } else {
                        eu = CryptoUtils.decryptText(eu, "CREDENTIALS_KEY_PLACEHOLDER");
                    }
                    this.usernameInput.setText(eu);
                    eu = session.prefs.getString("cr_p", null);
                    if (eu != null) {
                        eu = CryptoUtils.decryptText(eu, "CREDENTIALS_KEY_PLACEHOLDER");
                    } else {
                        eu = "";
                    }
                    this.passwordInput.setText(eu);
                } catch (Exception e) {
                    Log.e("readr", "Failed to retrieve stored credentials", e);
                }
            }
            // Analytics start only when an identifier exists; until then trackEvent drops events.
            if (loadAppIdentifier() != null) {
                AppCenter.start(getApplication(), appIdentifier, Analytics.class, Crashes.class);
            }
            ScanEngine.isActivated(getApplicationContext());
            if (DataWedgeReceiver.isAvailable()) {
                // Scanned data replaces the text of whichever credential field has focus, and is
                // dropped when neither has focus.
                this.autoFillHelper = new DataWedgeReceiver(this) {
                    void deliverScan(String barcodeData, String symbology) {
                        EditText target;
                        if (TorvoVia.this.usernameInput.hasFocus()) {
                            target = TorvoVia.this.usernameInput;
                        } else if (!TorvoVia.this.passwordInput.hasFocus()) {
                            return;
                        } else {
                            target = TorvoVia.this.passwordInput;
                        }
                        target.setText(barcodeData);
                    }
                };
            }
            if (StringUtils.databaseFlag(this).equals("1")) {
                reportCompromisedDevice();
            }
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.default_menu, menu);
        return true;
    }

    protected void onDestroy() {
        if (isFinishing()) {
            trackEvent("TorvoVia_isFinishing_onDestroy", null);
        }
        super.onDestroy();
    }

    protected void onNewIntent(Intent intent) {
        // SSO callbacks are consumed here; other intents, and null, go to the default handling.
        if (intent == null || !handleSsoIntent(intent)) {
            super.onNewIntent(intent);
        }
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return handleMenuItem(this, menuItem);
    }

    protected void onPause() {
        if (isFinishing()) {
            MainActivities.currentInstance = null;
        }
        // The scanner receiver is turned off while paused and back on in onResume.
        if (this.autoFillHelper != null) {
            this.autoFillHelper.disable();
        }
        super.onPause();
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.app_orientation);
        // The item reads "unlock" while a rotation lock is stored, and "lock" otherwise.
        if (item != null) {
            item.setTitle(isOrientationLocked() ? R.string.main_menu_orien_unlock_title : R.string.main_menu_orien_lock_title);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.loginRequestCode = savedInstanceState.getInt("loginRequestCode");
    }

    protected void onResume() {
        super.onResume();
        if (this.autoFillHelper != null) {
            this.autoFillHelper.enable();
        }
        // This runs on the UI thread, so its runOnUiThread call to showAaidProgress runs at once
        // and aaidProgress is already set when it is checked below.
        loadAaidIfNeeded(this);
        if (this.aaidProgress == null) {
            tryAutoLogin();
        }
        findViewById(R.id.creadrOpenSingleSignOn).setVisibility(View.GONE);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("loginRequestCode", this.loginRequestCode);
    }

    /**
     * Reads the remember-me flag written by storeCredentials; it is false when never stored.
     */
    public static boolean isAutoLoginEnabled(Context context) {
        ensurePrefs(context);
        return session != null && session.prefs.getBoolean("cr_s", false);
    }

    /**
     * Chooses the title-bar popup menus by screen. While a scan runs on the main tabs it does
     * nothing at all. A lookup or search screen with an active service gets the lookup menus, plus
     * the show menu for on-device databases, and the service settings are applied to it. Other
     * tabs get the default and main menus, and the login screen gets the default menu only.
     */
    public static void setupHeaderMenu(Activity activity) {
        int[] menuOptions = new int[0];
        SearchActivity searchActivity = null;
        if (activity instanceof MainActivities) {
            MainActivities tabsActivity = (MainActivities) activity;
            if (tabsActivity.isScanInProgress()) {
                return;
            }
            Activity currentActivity = tabsActivity.getLocalActivityManager().getCurrentActivity();
            if (currentActivity instanceof LookupActivity) {
                searchActivity = (LookupActivity) currentActivity;
            } else {
                menuOptions = new int[]{R.menu.default_menu, R.menu.main_menu};
            }
        } else if (activity instanceof TorvoVia) {
            menuOptions = new int[]{R.menu.default_menu};
        } else if (activity instanceof SearchActivity) {
            searchActivity = (SearchActivity) activity;
        }
        if (searchActivity != null) {
            AppSettings svcSettings;
            if (MainActivities.currentInstance == null) {
                svcSettings = null;
            } else {
                svcSettings = MainActivities.currentInstance.activeService;
            }
            if (svcSettings != null) {
                if (svcSettings.isOnDeviceDatabase()) {
                    menuOptions = new int[]{R.menu.lookup_menu_search, R.menu.lookup_menu_show};
                } else {
                    menuOptions = new int[]{R.menu.lookup_menu_search};
                }
                searchActivity.applySettings(svcSettings);
            }
        }
        showTitleBarMenu(activity, menuOptions, null);
    }

    /**
     * Stores the running version whenever it differs from the stored one, so it answers true once
     * per install or update, with a first run counting as new.
     */
    private static boolean isNewAppVersion(Context context) {
        String cachedVersion = SessionHolder.getPref(context, "CURRENT_APP_VERSION", null);
        String runningVersion = getAppVersion(context);
        if (cachedVersion == null || !cachedVersion.equals(runningVersion)) {
            SessionHolder.putPref(context, "CURRENT_APP_VERSION", runningVersion);
            return true;
        }
        return false;
    }

    /**
     * The window feature must be requested before setContentView, and the custom title layout set
     * after it. A positive resource id overrides rawTitle.
     */
    public static void setupCustomTitle(Activity activity, int layoutId, int titleResId, String rawTitle) {
        String title = rawTitle;
        activity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        activity.setContentView(layoutId);
        activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        if (titleResId > 0) {
            title = activity.getString(titleResId);
        }
        showTitleBarMenu(activity, new int[0], title);
    }

    /**
     * Locked means a "rotation" value is stored. A leftover "savedOrientation" key is queued for
     * removal on the shared editor and written out by its next apply or commit.
     */
    public static boolean isOrientationLocked() {
        if (SessionHolder.isReady() && session.prefs.contains("savedOrientation")) {
            session.editor.remove("savedOrientation");
        }
        return OptionsActivity.getStringPref("rotation", null, false) != null;
    }

    /**
     * Works only on windows that contain the custom title layout. It picks the title: an explicit
     * one, or else the active service's name on search screens and on tabs other than services. It
     * then shows either the logo or the title text, sets the left icon by current tab and hides
     * back on the login screen. Finally it picks the right icon and hides the menu button when
     * there are no menus or, on the tabs screen, no matching tab.
     */
    private static void showTitleBarMenu(final Activity activity, final int[] menuResources, String title) {
        Window window = activity.getWindow();
        if (window.findViewById(R.id.appTitleLayout) != null) {
            AppSettings svcSettings = null;
            if (MainActivities.currentInstance != null) {
                svcSettings = MainActivities.currentInstance.activeService;
            }
            boolean isMainActivity = activity instanceof MainActivities;
            MainActivities mainActivity = null;
            if (isMainActivity) {
                mainActivity = (MainActivities) activity;
            }
            final MainActivities tabs = mainActivity;
            final AppSettings settingsRef = svcSettings;
            View.OnClickListener menuClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    // Only back and menu clicks do anything; this outer test lets other ids
                    // through only for them to fall past both checks below.
                    if ((v.getId() != R.id.appTitleService && v.getId() != R.id.appTitle) || settingsRef == null) {
                        if (v.getId() == R.id.appTitleBack) {
                            activity.onBackPressed();
                            return;
                        }
                        if (v.getId() == R.id.appTitleMenu) {
                            // The menu button refreshes the services tab, opens About on the login
                            // screen, and otherwise shows the popup of the given menus.
                            if (tabs != null && tabs.isCurrentTab("services")) {
                                tabs.refreshServices();
                                return;
                            }
                            if (activity instanceof TorvoVia) {
                                showAbout(activity);
                                return;
                            }
                            showOverflowMenu(v, menuResources, new PopupMenu.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {
                                    return activity.onOptionsItemSelected(item);
                                }
                            }, activity, null);
                        }
                    }
                }
            };
            int i = 1;
            if (title == null && svcSettings != null && ((activity instanceof SearchActivity) || (isMainActivity && !((MainActivities) activity).isCurrentTab("services")))) {
                title = svcSettings.name;
            }
            boolean hasTitle = title != null;
            boolean hasMenu = menuResources != null && menuResources.length > 0;
            window.findViewById(R.id.appTitleLogoOnly).setVisibility(hasTitle ? View.GONE : View.VISIBLE);
            window.findViewById(R.id.appTitle).setVisibility(View.GONE);
            window.findViewById(R.id.appTitleTextOnly).setVisibility(hasTitle ? View.VISIBLE : View.GONE);
            if (title != null) {
                ((TextView) activity.findViewById(R.id.appTitleTextOnly)).setText(title);
            }
            ImageView leftTitleIcon;
            View backButton = window.findViewById(R.id.appTitleBack);
            leftTitleIcon = (ImageView) window.findViewById(R.id.appTitleLeftIcon);

            // tabs is non-null here, because isMainActivity means the activity was cast into it
            // above.
            if (leftTitleIcon != null && isMainActivity) {
                Drawable drawable = null;
                if (tabs.isCurrentTab("services")) {
                    drawable = activity.getResources().getDrawable(R.drawable.ic_nav_exit_app_white_24dp);
                } else if (tabs.isCurrentTab("scan")) {
                    drawable = activity.getResources().getDrawable(R.drawable.ic_nav_arrow_back_white_24dp);
                } else {
                    drawable = activity.getResources().getDrawable(R.drawable.ic_nav_close_white_24dp);
                }
                leftTitleIcon.setImageDrawable(OptionsActivity.tintDrawable(drawable, R.color.app_header_text, activity));
            }
            if (backButton != null) {
                int visibility;
                if (activity instanceof TorvoVia) {
                    visibility = View.GONE;
                } else {
                    visibility = View.VISIBLE;
                }
                backButton.setVisibility(visibility);
                backButton.setOnClickListener(menuClickListener);
            }
            ImageView rightTitleIcon = (ImageView) window.findViewById(R.id.appTitleRightIcon);
            if (rightTitleIcon != null) {
                Drawable actionDrawable = null;
                if (tabs != null) {
                    if (tabs.isCurrentTab("services")) {
                        actionDrawable = activity.getResources().getDrawable(R.drawable.ic_nav_refresh_white_24dp);
                        rightTitleIcon.setImageDrawable(OptionsActivity.tintDrawable(actionDrawable, R.color.app_header_text, activity));
                    } else if (tabs.isCurrentTab("lookup")) {
                        actionDrawable = activity.getResources().getDrawable(R.drawable.ic_nav_filter_list_black_24dp);
                        rightTitleIcon.setImageDrawable(OptionsActivity.tintDrawable(actionDrawable, R.color.app_header_text, activity));
                    } else if (tabs.isTabEnabled("settings")) {
                        actionDrawable = activity.getResources().getDrawable(R.drawable.ic_nav_more_vert_white_24dp);
                        rightTitleIcon.setImageDrawable(OptionsActivity.tintDrawable(actionDrawable, R.color.app_header_text, activity));
                    } else {
                        // On other tabs, the menu button is hidden unless the settings tab is
                        // enabled.
                        hasMenu = false;
                    }
                } else if (activity instanceof TorvoVia) {
                    actionDrawable = activity.getResources().getDrawable(R.drawable.ic_nav_info_outline_white_24dp);
                    rightTitleIcon.setImageDrawable(OptionsActivity.tintDrawable(actionDrawable, R.color.app_header_text, activity));
                } else if (activity instanceof SearchActivity) {
                    actionDrawable = activity.getResources().getDrawable(R.drawable.ic_nav_filter_list_black_24dp);
                    rightTitleIcon.setImageDrawable(OptionsActivity.tintDrawable(actionDrawable, R.color.app_header_text, activity));
                }
            }
            View menuButton = window.findViewById(R.id.appTitleMenu);
            if (menuButton != null) {
                int buttonVisibility;
                if (!hasMenu) {
                    // i starts at 1 and drops to 0 when there are no menus; it only decides the
                    // menu button's visibility.
                    i = 0;
                }
                if (i != 0) {
                    buttonVisibility = View.VISIBLE;
                } else {
                    buttonVisibility = View.GONE;
                }
                menuButton.setVisibility(buttonVisibility);
                menuButton.setOnClickListener(menuClickListener);
            }
            window.findViewById(R.id.appTitleService).setVisibility(View.GONE);
        }
    }

    /**
     * The dialog layout must contain the title views and the menu button. Without a callback, the
     * menu button is hidden; with one, it opens a popup of the given menus that the callback
     * prepares and handles.
     */
    public static void setupDialogTitleBar(Dialog dlg, final int[] menusResources, final OptionsMenuCallback optionsCallback) {
        dlg.findViewById(R.id.appTitleLogoOnly).setVisibility(View.GONE);
        dlg.findViewById(R.id.appTitle).setVisibility(View.GONE);
        dlg.findViewById(R.id.appTitleTextOnly).setVisibility(View.VISIBLE);
        View menuButton = dlg.findViewById(R.id.appTitleMenu);
        menuButton.setVisibility(optionsCallback == null ? View.GONE : View.VISIBLE);
        if (optionsCallback != null) {
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.appTitleMenu) {
                        showOverflowMenu(v, menusResources, optionsCallback, null, optionsCallback);
                    }
                }
            });
        }
    }

    private boolean isSsoMode() {
        return session != null && session.prefs.getBoolean("cr_sso_mode", false);
    }

    /**
     * Matches a URI with scheme "torvovia" and host "sso", in any letter case.
     */
    static boolean isSsoUri(Uri uri) {
        return uri != null && "torvovia".equalsIgnoreCase(uri.getScheme()) && "sso".equalsIgnoreCase(uri.getHost());
    }

    /**
     * Environment names accepted after "::::" are "d", "dev", "stage" and "api", in any case.
     */
    public static boolean isKnownEnv(String suffix) {
        return suffix.equalsIgnoreCase("d") || suffix.equalsIgnoreCase("dev") || suffix.equalsIgnoreCase("stage") || suffix.equalsIgnoreCase("api");
    }

    /**
     * Once trimmed, services XML must start with an XML declaration and end with "</xml>";
     * anything else, including null, counts as a failed online login.
     */
    public static boolean isXmlServices(String result) {
        return result != null && result.trim().startsWith("<?xml version") && result.trim().endsWith("</xml>");
    }

    private boolean hasCredentials(String username, String password) {
        return StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password);
    }

    /**
     * Rejects blank ids, one fixed id, and ids whose letters and digits are all the same
     * character, with punctuation ignored. For example, "0000-0000" and "---" fail, while "00a0"
     * passes.
     */
    private static boolean isValidDeviceId(String deviceId) {
        if (StringUtils.isNotBlank(deviceId) && !"9774d56d682e549c".equalsIgnoreCase(deviceId)) {
            deviceId = deviceId.replaceAll("[^a-zA-Z0-9]", "");
            if (deviceId.isEmpty()) {
                return false;
            }
            char firstChar = deviceId.charAt(0);
            for (char chr : deviceId.toCharArray()) {
                if (chr != firstChar) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs on a worker thread. A limited-tracking or invalid id costs an attempt plus a sleep of
     * aaidRetryDelayMs, and an exception costs an attempt without sleeping. The first id found is
     * cached in memory and in encrypted preferences. When an id was already cached, a different
     * new one is only reported and the cached one is kept. The loading flag is then cleared,
     * onAaidReady runs on the UI thread, and the security provider update is attempted last.
     */
    private static void fetchAaidInBackground(TorvoVia context, String previousAaid) {
        int attempts = 0;
        String aaid = null;
        // With the default limits, six limited-tracking answers end the loop after about 30
        // seconds with no id.
        while (attempts < maxAaidAttempts && aaid == null) {
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                boolean isLat = info.isLimitAdTrackingEnabled();
                String id = info.getId();
                if (!isLat && isValidDeviceId(id)) {
                    aaid = id;
                } else {
                    attempts++;
                    Thread.sleep((long) aaidRetryDelayMs);
                }
            } catch (Exception e) {
                Log.e("readr", "Trouble while loading AAID.", e);
                trackException("loadAaidException", e);
                attempts++;
            }
        }
        if (StringUtils.isNotBlank(aaid)) {
            LinkedHashMap<String, String> props;
            if (previousAaid == null) {
                cachedAaid = aaid;
                cacheEncrypted(context, aaidCacheKey, aaid);
                trackEvent("AAID Cached", null);
            } else if (!previousAaid.equals(aaid)) {
                props = new LinkedHashMap();
                props.put("old_aaid", "" + previousAaid);
                props.put("new_aaid", "" + aaid);
                trackEvent("AAID Changed", props);
            }
        }
        aaidLoading = false;
        context.runOnUiThread(new Runnable() {
            public void run() {
                context.onAaidReady();
            }
        });
        initPlayServices(context);
    }

    private void showAlertOnUi(String message, int okButtonResId) {
        showAlert(message, okButtonResId);
    }

    private void postLoginOnUi(String username, String password, String token) {
        postLogin(username, password, token);
    }

    private void loginWithRequestResult(String username, String password) {
        loginWithServices(this.request.getResponse(), username, password);
    }

    /**
     * Does nothing once an AAID is known or while a fetch is running. A cached id is taken at
     * once, which also keeps the progress dialog from appearing, but the fetch still runs with
     * that id passed along so a change can be reported. With play services unusable, the loading
     * flag is reset and nothing is fetched.
     */
    private static void loadAaidIfNeeded(TorvoVia context) {
        if (cachedAaid == null && !aaidLoading) {
            aaidLoading = true;
            String cachedValue = readEncryptedCache(context, aaidCacheKey);
            if (cachedValue != null) {
                cachedAaid = cachedValue;
            }
            if (!isPlayServicesAvailable(context)) {
                aaidLoading = false;
                return;
            }
            context.runOnUiThread(new Runnable() {
                public void run() {
                    context.showAaidProgress();
                }
            });
            final String cachedAaidSnapshot = cachedValue;
            new Thread(new Runnable() {
                public void run() {
                    fetchAaidInBackground(context, cachedAaidSnapshot);
                }
            }).start();
        }
    }

    /**
     * Below API 21 there is no identifier, and a blank one also counts as none. The result is kept
     * in appIdentifier, which gates all analytics.
     */
    private String loadAppIdentifier() {
        try {
            String identifier;
            if (Build.VERSION.SDK_INT >= 21) {
                identifier = "APP_CENTER_SECRET_PLACEHOLDER";
            } else {
                identifier = null;
            }
            appIdentifier = identifier;
            if (identifier != null && identifier.trim().length() == 0) {
                appIdentifier = null;
            }
        } catch (Exception e) {
            Log.e("readr", "Failed to load appIdentifier", e);
        }
        return appIdentifier;
    }

    /** Reports a view id that the shown layout lacks (ScanEngine2's dialogs). */
    static void reportMissingView(Activity activity, int viewId) {
        LinkedHashMap<String, String> props = new LinkedHashMap<>();
        // A null activity is recorded as "null", so the event is still sent.
        props.put("activity", activity == null ? "null" : activity.getClass().getSimpleName());
        props.put("viewId", "" + viewId);
        trackEvent("Missing View", props);
    }
}

/*
 * Manages the app's display language. A picker dialog lists the supported languages, the chosen
 * name is turned into a code, and changeLanguage applies it through the app's locale manager, logs
 * an analytics event and reopens the main screen. Instance methods read and write two default
 * SharedPreferences keys, the saved language code and the isRemoteLanguage flag, and build a
 * Context whose resources use the chosen locale. The static currentLanguage is shared across
 * instances and is what changeLanguage compares against. A code of "system", blank or null means
 * follow the device language, which becomes "en" when the device language is not supported.
 */
package com.velsavan.app.texasjasmine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class LanguageUtils {

    /**
     * Written only by setLanguage; isLanguageChanged treats null here as "system".
     */
    public static String currentLanguage;
    private final SharedPreferences preferences;
    /**
     * Static, so the unsupported-language event is sent at most once while this class stays
     * loaded.
     */
    private static boolean unsupportedLanguageReported = false;

    public LanguageUtils(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void showLanguagePicker(Activity activity) {
        LanguageUtils languageUtils = new LanguageUtils(activity);
        languageUtils.showLanguageSelectionDialog(activity);
    }

    /**
     * Also replaces the JVM default Locale. On API 24+ the chosen locale is put in front of the
     * default list. On 17–23 setLocale is used. Below 17, createConfigurationContext does not
     * exist, so the shared Resources are updated in place and the same context is returned.
     */
    private Context createLocalizedContext(Context context, String languageCode) {
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());

        if (isSdkAtLeast(Build.VERSION_CODES.N)) {
            setConfigurationLocales(config, locale);
        } else if (isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
            return context;
        }

        return context.createConfigurationContext(config);
    }

    private static void logLanguageChange(String langSetting, String source) {
        LinkedHashMap<String, String> eventDetails = new LinkedHashMap<>();
        eventDetails.put("Language", langSetting);
        eventDetails.put("Source", source);
        TorvoVia.trackEvent("Language Change", eventDetails);
    }

    private String getSavedLanguage() {
        return preferences.getString("currentLanguageKey", null);
    }

    /**
     * Case-insensitive match on display name, e.g. "español" gives "es"; a null, blank or unknown
     * name gives null. The "system" entry's name is the localized label, so it matches whatever
     * the current resources show.
     */
    public static String getCodeForLanguageName(Context context, String name) {

        for (Map.Entry<String, String> entry : getLanguageMap(context).entrySet()) {
            boolean isMatch = StringUtils.isNotBlank(name) && name.equalsIgnoreCase(entry.getKey());
            if (isMatch) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Reverse lookup from code to name, e.g. "FR" gives "Français". A null, blank or unknown code
     * falls back to the localized system-language label, the same result as "system".
     */
    public static String getLanguageNameForCode(Context context, String code) {
        HashMap<String, String> languageMap = getLanguageMap(context);
        if (StringUtils.isNonEmptyMap(languageMap)) {
            for (Map.Entry<String, String> entry : languageMap.entrySet()) {
                String key = entry.getValue();
                String value = entry.getKey();
                boolean isMatch = StringUtils.isNotBlank(code) && StringUtils.isNotBlank(key) && code.equalsIgnoreCase(key);
                if (isMatch) {
                    return value;
                }
            }
        }

        return context.getString(R.string.settings_language_system);
    }

    /**
     * Rebuilt on every call. As a HashMap, its iteration order, and so the picker's order, is not
     * guaranteed to follow insertion order.
     */
    private static HashMap<String, String> getLanguageMap(Context context) {

        HashMap<String, String> languages = new HashMap<>();
        languages.put("English", "en");
        languages.put("Español", "es");
        languages.put("Français", "fr");
        languages.put(context.getString(R.string.settings_language_system), "system");

        return languages;
    }

    public static ArrayList<String> getLanguageNames(Context context) {

        ArrayList<String> languageNames = new ArrayList<>();

        for (Map.Entry<String, String> entry : getLanguageMap(context).entrySet()) {
            languageNames.add(entry.getKey());
        }

        return languageNames;
    }

    /**
     * Maps a few exact English server messages, compared case-insensitively, to string resources.
     * Any other text, null or blank included, is returned unchanged.
     */
    public static String localizeMessage(Context context, String message) {
        int resId;
        if (StringUtils.isNotBlank(message)) {
            if ("Username or password cannot be empty.".equalsIgnoreCase(message)) {
                resId = R.string.login_empty_credentials;
            } else if ("Incorrect username or password.".equalsIgnoreCase(message)) {
                resId = R.string.login_incorrect_credentials;
            } else if ("No entries match your search criteria.".equalsIgnoreCase(message)) {
                resId = R.string.search_empty_results_warning;
            } else if ("Please enter a valid email address.".equalsIgnoreCase(message)) {
                resId = R.string.regis_error_invalid_email;
            } else if ("Please enter a valid Company Name.".equalsIgnoreCase(message)) {
                resId = R.string.login_sso_invalid_company;
            } else if ("The email address you entered has already been registered. Please enter a different email address.".equalsIgnoreCase(message)) {
                resId = R.string.regis_error_email_already_exist;
            } else if ("Sorry! This username does not have any assigned services. Account administrators must assign each user at least one service through the web.".equalsIgnoreCase(message)) {
                resId = R.string.login_sso_no_services;
            } else if ("Entered password does not meet the requirements: 1. Contains mixed case letters, numbers and special characters (at least 1 of each: a-z, A-Z, 0-9, #?!@$&*-) 2. Eight or more characters shall be used.".equalsIgnoreCase(message)) {
                resId = R.string.regis_error_strong_password;
            } else {
                return message;
            }

            return context.getString(resId);
        }
        return message;
    }

    /**
     * Keys wiped by clearRemotePreferences; the list holds only the remote-language flag.
     */
    public static List<String> getRemotePreferenceKeys() {
        List<String> remoteKeys = new ArrayList<>();

        remoteKeys.add("isRemoteLanguage");
        return remoteKeys;
    }

    /**
     * Takes the first locale of the system configuration, not of the app's own resources. A device
     * set to "de" is not in the map, so the result is "en" and the event fires once.
     */
    public static String getSystemLanguage(Context context) {
        String language = "en";
        Configuration systemConfig = Resources.getSystem().getConfiguration();
        LocaleListCompat localeList = ConfigurationCompat.getLocales(systemConfig);
        Locale systemDefaultLocale = localeList.get(0);

        if (systemDefaultLocale != null) {
            language = systemDefaultLocale.getLanguage();
            if (!isSupportedLanguage(context, language)) {
                language = "en";
                if (!unsupportedLanguageReported) {
                    LinkedHashMap<String, String> eventDetails = new LinkedHashMap<>();
                    eventDetails.put("Language", systemDefaultLocale.getLanguage());
                    TorvoVia.trackEvent("Unsupported Language", eventDetails);
                    unsupportedLanguageReported = true;
                }
            }
        }
        return language;
    }

    public static String getCurrentLanguage() {
        return currentLanguage;
    }

    private static boolean isSdkAtLeast(int sdkVersion) {
        return Build.VERSION.SDK_INT >= sdkVersion;
    }

    /**
     * Compares against codes, not names, so "system" counts as supported and so does "EN".
     */
    public static boolean isSupportedLanguage(Context context, String langCode) {
        boolean isSupported = false;
        HashMap<String, String> languageMap = getLanguageMap(context);

        if (StringUtils.isNonEmptyMap(languageMap)) {
            for (Map.Entry<String, String> entry : languageMap.entrySet()) {
                String key = entry.getValue();
                isSupported = StringUtils.isNotBlank(langCode) && StringUtils.isNotBlank(key) && langCode.equalsIgnoreCase(key);
                if (isSupported) {
                    break;
                }
            }
        }

        return isSupported;
    }

    /**
     * With currentLanguage null, "system" counts as unchanged. A null new code counts as changed,
     * because "system".equalsIgnoreCase(null) is false.
     */
    private static boolean isLanguageChanged(String newLanguage) {
        String currentLanguageCode = getCurrentLanguage();
        if (currentLanguageCode == null) {
            currentLanguageCode = "system";
        }

        return !currentLanguageCode.equalsIgnoreCase(newLanguage);
    }

    /**
     * The remote flag is set before setLanguage, so when auto-login is off, setLanguage saves a
     * null key for this remotely pushed language.
     */
    private static void applyLanguageChange(Context context, String newLanguage, String selectedLanguageCode, String source, DialogInterface dialog, int whichButton) {
        TorvoViaApp.localeManager.setRemoteLanguage(true);
        TorvoViaApp.localeManager.setLanguage(context, newLanguage);
        logLanguageChange(selectedLanguageCode, source);
        StringUtils.openMainScreen(context);
    }

    /**
     * Positions outside the array are ignored. A valid pick is applied as a manual (non-remote)
     * change and closes the dialog; if that throws, the error is logged and the dialog stays open.
     */
    private static void onLanguageItemSelected(final String[] languageNames, Context context, DialogInterface dialog, int position) {
        String selectedLanguageName;
        if (position >= 0 && position < languageNames.length) {
            try {
                selectedLanguageName = languageNames[position];
                if (selectedLanguageName != null) {
                    String newLanguage = getCodeForLanguageName(context, selectedLanguageName);
                    changeLanguage(context, newLanguage, false);
                    dialog.dismiss();
                }
            } catch (Exception ex) {
                Log.e("readr", "Unknown Language value ", ex);
            }
        }
    }

    /**
     * Only the logged code swaps "system" or null for the detected device language; the locale
     * manager gets the original code. A remote change waits for the user to tap OK, while a manual
     * one applies at once. The return value says a change was detected, even before a remote alert
     * is confirmed.
     */
    public static boolean changeLanguage(Context context, String newLanguageCode, boolean isRemote) {
        boolean languageChanged = isLanguageChanged(newLanguageCode);
        if (languageChanged) {
            String selectedLanguageCode;
            if (newLanguageCode != null && !"system".equalsIgnoreCase(newLanguageCode)) {
                selectedLanguageCode = newLanguageCode;
            } else {
                selectedLanguageCode = getSystemLanguage(context);
            }

            String source = isRemote ? "Remote" : "Manual";

            if (isRemote) {
                final String string = selectedLanguageCode;
                final String string2 = source;
                final String finalLangCode = newLanguageCode;
                new AlertDialog.Builder(context)
                        .setTitle(R.string.global_alert)
                        .setMessage(context.getString(R.string.settings_language_change_note))
                        .setNegativeButton(R.string.global_ok, (dialog, whichButton) ->
                                applyLanguageChange(context, finalLangCode, string, string2, dialog, whichButton)
                        ).create().show();
            } else {
                TorvoViaApp.localeManager.setLanguage(context, newLanguageCode);
                logLanguageChange(selectedLanguageCode, source);
                StringUtils.openMainScreen(context);
            }
        }
        return languageChanged;
    }

    private void saveLanguageKey(String key) {
        // commit writes synchronously, so the key is on disk before setLanguage goes on.
        preferences.edit().putString("currentLanguageKey", key).commit();
    }

    public static void clearRemotePreferences(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        List<String> remoteKeys = getRemotePreferenceKeys();
        SharedPreferences.Editor e = preferences.edit();

        if (StringUtils.isNonEmptyCollection(remoteKeys)) {
            for (String key : remoteKeys) {
                if (preferences.contains(key)) {
                    e.remove(key);
                }
            }
        }

        // apply writes asynchronously; the editor is applied even when no key was present to
        // remove.
        e.apply();
    }

    /**
     * The LinkedHashSet keeps the chosen locale first and drops its later duplicate: choosing fr
     * with defaults [en, fr] yields [fr, en].
     */
    private void setConfigurationLocales(Configuration config, Locale locale) {
        Set<Locale> uniqueLocales = new LinkedHashSet<>();
        uniqueLocales.add(locale);
        LocaleList currentLocaleList = LocaleList.getDefault();

        for (int i = 0; i < currentLocaleList.size(); i++) {
            uniqueLocales.add(currentLocaleList.get(i));
        }

        Locale[] orderedLocales = uniqueLocales.toArray(new Locale[]{});
        LocaleList newLocaleList = new LocaleList(orderedLocales);
        config.setLocales(newLocaleList);
    }

    private void showLanguageSelectionDialog(Context activityContext) {
        ArrayList<String> languageNamesList = LanguageUtils.getLanguageNames(activityContext);
        final String[] languageNames = new String[languageNamesList.size()];
        int i = 0;
        for (String name : languageNamesList) {
            languageNames[i++] = name;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        builder.setTitle(R.string.settings_select_language);

        builder.setItems(languageNames, (dialog, position) ->
                onLanguageItemSelected(languageNames, activityContext, dialog, position)
        );

        builder.show();
    }

    public boolean isRemoteLanguage() {
        return preferences.getBoolean("isRemoteLanguage", false);
    }

    /**
     * With auto-login the code comes from the saved preference, otherwise from the in-memory
     * static. Either way it then goes through setLanguage, which writes both again.
     */
    public Context getLocalizedContext(Context defaultContext) {
        String language;

        if (TorvoVia.isAutoLoginEnabled(defaultContext)) {
            language = getSavedLanguage();
        } else {
            language = currentLanguage;
        }

        return setLanguage(defaultContext, language);
    }

    public void setRemoteLanguage(boolean isRemote) {
        preferences.edit().putBoolean("isRemoteLanguage", isRemote).commit();
    }

    public Context setLanguage(Context context, String language) {
        currentLanguage = language;
        // Saves null instead of the code when auto-login is off and the language was set remotely;
        // otherwise saves the code as given.
        String currentLanguageKey = !TorvoVia.isAutoLoginEnabled(context) && isRemoteLanguage() ? null : language;
        saveLanguageKey(currentLanguageKey);

        // A blank, null or "system" language returns the incoming context unchanged, so it keeps
        // whatever locale it already had.
        if (StringUtils.isNotBlank(language) && !"system".equalsIgnoreCase(language)) {
            return createLocalizedContext(context, language);
        } else {
            return context;
        }
    }
}

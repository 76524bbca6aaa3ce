/*
 * Keeps answers to questions marked "shared_submit" in SharedPreferences, so they carry over
 * between submissions for a user and service. One preferences file per user is cached statically
 * together with its editor, and within that file each service's answers sit under their own key.
 * load rebuilds the answer map and finds the first required question left blank, which
 * getMessageRes uses to choose a prompt.
 */
package com.velsavan.app.texasjasmine;

import android.content.SharedPreferences;

import java.util.LinkedHashMap;

class SharedQaStore {
    /**
     * This static cache is reused while the user stays the same; ensurePrefs replaces it when the
     * user changes.
     */
    private static SharedPreferences cachedPrefs;
    private static String cachedPrefsName;
    private static SharedPreferences.Editor cachedEditor;

    AppSettings session;
    LinkedHashMap<String, String> answers;

    private String firstEmptyRequired;

    private SharedQaStore(AppSettings session) {
        this.session = session;
        this.answers = new LinkedHashMap<>();
    }

    private static String prefsKey(AppSettings appSettings) {
        // For example, user 7 and service 3 give the key "u7s3", stored in the file "sharedqa_u7".
        return "u" + appSettings.userSession.userId + "s" + appSettings.id;
    }

    private static SharedPreferences getPrefs(AppSettings appSettings) {
        ensurePrefs(appSettings);
        return cachedPrefs;
    }

    private static SharedPreferences.Editor getEditor(AppSettings appSettings) {
        ensurePrefs(appSettings);
        return cachedEditor;
    }

    private static boolean ensurePrefs(AppSettings appSettings) {
        if (appSettings == null) {
            return false;
        }
        String prefsName = "sharedqa_u" + appSettings.userSession.userId;
        if (cachedPrefs != null && cachedPrefsName != null && cachedPrefsName.equals(prefsName)) {
            return true;
        }
        cachedPrefsName = null;
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences prefs = appSettings.userSession.context.getSharedPreferences(prefsName, 0);
        cachedPrefs = prefs;
        cachedEditor = prefs.edit();
        cachedPrefsName = prefsName;
        return true;
    }

    static SharedQaStore load(AppSettings appSettings) {
        // Returns null when the service does not use shared submit.
        if (appSettings == null || !appSettings.hasSharedSubmit) {
            return null;
        }
        SharedQaStore store = new SharedQaStore(appSettings);
        String saved = loadSaved(appSettings);
        LinkedHashMap<String, String> values = QaFormBuilder.parseAnswers(saved);
        for (Question q : appSettings.questions) {
            if (!"shared_submit".equalsIgnoreCase(q.condition)) {
                continue;
            }
            // Keys take the form "answers[<id>]", and questions with no saved answer get "".
            String key = "answers[" + q.id + "]";
            String value = values.get(q.id);
            if (value == null) {
                value = "";
            }
            store.answers.put(key, value);
            // Only the first required question, in question order, whose value is empty or
            // whitespace is recorded.
            if (store.firstEmptyRequired == null && q.isRequired() && value.trim().length() == 0) {
                store.firstEmptyRequired = key;
            }
        }
        return store;
    }

    /**
     * Clears the review flag on the current active service, and only when that service asks to
     * re-prompt shared questions.
     */
    static void resetReviewFlag() {
        MainActivities ma = MainActivities.currentInstance;
        if (ma != null) {
            AppSettings appSettings = ma.activeService;
            if (appSettings != null && appSettings.rePromptSharedQuestions) {
                appSettings.reviewFlag = false;
            }
        }
    }

    static void save(LinkedHashMap<String, String> answers, AppSettings appSettings) {
        if (appSettings == null) {
            return;
        }
        SharedPreferences.Editor edit;
        // A null map deletes the saved answers for this user and service. commit writes
        // synchronously.
        if (answers == null) {
            edit = getEditor(appSettings).remove(prefsKey(appSettings));
        } else {
            String saved = QaFormBuilder.serializeAnswers(answers);
            edit = getEditor(appSettings).putString(prefsKey(appSettings), saved);
        }
        edit.commit();
    }

    private static String loadSaved(AppSettings appSettings) {
        if (appSettings != null) {
            return getPrefs(appSettings).getString(prefsKey(appSettings), "");
        }
        return "";
    }

    /**
     * A blank required answer takes precedence over the review prompt, and -1 means no message.
     */
    int getMessageRes() {
        if (firstEmptyRequired != null) {
            return R.string.scan_sharedqa_required_input;
        }
        if (!session.reviewFlag) {
            return R.string.scan_sharedqa_please_review;
        }
        return -1;
    }
}

package com.velsavan.app.texasjasmine;

/**
 * The app's run from its start (TorvoViaApp) until the user signs out. While it lasts, a
 * remembered sign-in is done automatically; after a sign-out it is not, until the app starts anew.
 */
public class AppRuntime {
    private static AppRuntime instance;

    public static AppRuntime getInstance() {
        return instance;
    }

    static void start() {
        instance = new AppRuntime();
    }

    static void clear() {
        instance = null;
    }
}

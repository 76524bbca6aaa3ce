package base;

import android.app.Application;

/**
 * The Application base of TorvoViaApp; the app's own setup is done there.
 */
public class BaseApplication extends Application {
}

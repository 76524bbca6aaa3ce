/*
 * Gives every activity that extends it a base context localized by the shared locale manager
 * before the framework attaches it.
 */
package com.velsavan.app.texasjasmine;

import android.app.Activity;
import android.content.Context;

public class BaseActivity extends Activity {
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrap the base context before attaching it
        Context localeContext = TorvoViaApp.localeManager.getLocalizedContext(newBase);
        super.attachBaseContext(localeContext);
    }
}

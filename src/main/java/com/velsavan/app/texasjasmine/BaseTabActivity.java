/*
 * Wraps each tab activity's base context in the app locale manager's localized context before it
 * is attached.
 */
package com.velsavan.app.texasjasmine;

import android.app.TabActivity;
import android.content.Context;

public class BaseTabActivity extends TabActivity {
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(TorvoViaApp.localeManager.getLocalizedContext(newBase));
    }
}

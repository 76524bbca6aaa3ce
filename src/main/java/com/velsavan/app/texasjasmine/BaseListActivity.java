/*
 * List-screen base class that attaches the app locale manager's localized version of each incoming
 * context instead of the raw one.
 */
package com.velsavan.app.texasjasmine;

import android.app.ListActivity;
import android.content.Context;

public class BaseListActivity extends ListActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(TorvoViaApp.localeManager.getLocalizedContext(newBase));
    }
}

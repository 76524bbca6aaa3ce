/*
 * Reads the Dropbox upload options from the adapter's JSON details and falls back to defaults when
 * a key is absent.
 */
package com.velsavan.app.texasjasmine;

import com.dropbox.core.v2.files.WriteMode;

import org.json.JSONException;
import org.json.JSONObject;

class DropboxSettings extends CloudAccount {

    DropboxSettings(JSONObject adapterDetails) throws JSONException {
        super(adapterDetails);
    }

    Boolean getAutoRename(){
        return AdapterSettings.optBoolean(adapterDetails,"dropbox_autorename", Boolean.FALSE);
    }

    /**
     * Only the value add, in any letter case, selects ADD; a missing or any other value gives
     * OVERWRITE.
     */
    WriteMode getMode(){
        String setting=AdapterSettings.optString(adapterDetails,"dropbox_mode");
        if("add".equalsIgnoreCase(setting)){
            return WriteMode.ADD;
        }else { // any other setting uses the default mode
            return WriteMode.OVERWRITE;
        }
    }

    /**
     * Mute is on unless dropbox_mute says otherwise.
     */
    Boolean getMute(){
        return AdapterSettings.optBoolean(adapterDetails,"dropbox_mute",Boolean.TRUE);
    }

    String getSharedLinkPassword(){
        return AdapterSettings.optString(adapterDetails,"shared_link_password");
    }
}

package com.velsavan.app.texasjasmine;

import i3.d0_2;

import org.json.JSONException;
import org.json.JSONObject;

class DropboxSettings extends CloudAccount {

    DropboxSettings(JSONObject adapterDetails) throws JSONException {
        super(adapterDetails);
    }

    Boolean getAutoRename(){
        return AdapterSettings.optBoolean(adapterDetails,"dropbox_autorename", Boolean.FALSE);
    }

    d0_2 getMode(){
        String setting=AdapterSettings.optString(adapterDetails,"dropbox_mode");
        if("add".equalsIgnoreCase(setting)){
            return d0_2.c;
        }else { // any other setting uses the default mode
            return d0_2.d;
        }
    }

    Boolean getMute(){
        return AdapterSettings.optBoolean(adapterDetails,"dropbox_mute",Boolean.TRUE);
    }

    String getSharedLinkPassword(){
        return AdapterSettings.optString(adapterDetails,"shared_link_password");
    }
}

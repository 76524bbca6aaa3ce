/*
 * Reads account settings from the adapter's JSON details and tracks refreshed access tokens.
 * updateAccessToken records a replacement in a static map keyed by the token stored in the JSON.
 * getCurrentToken, in any instance holding that original token, then returns the newest
 * replacement.
 */
package com.velsavan.app.texasjasmine;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudAccount extends AdapterSettings {

    /**
     * Shared by all instances. Nothing here removes entries, and a later update for the same
     * original token overwrites the earlier one.
     */
    static HashMap<String, String> refreshedTokens = new HashMap<>();

    CloudAccount(JSONObject adapterDetails) throws JSONException {
        super(adapterDetails);
    }

    String getAccessToken()
    {
        return optString(adapterDetails, "access_token");
    }

    /**
     * Optional: another server for the SDK's client (e.g. a stand-in on this machine); without it
     * the SDK's own hosts stay.
     */
    String getApiBaseUrl()
    {
        String url = optString(adapterDetails, "api_base_url");
        // A null or blank value gives null. Otherwise the value is trimmed and trailing slashes
        // are stripped, so " host/api// " becomes "host/api".
        return url == null || url.trim().isEmpty() ? null : url.trim().replaceAll("/+$", "");
    }

    String getAccountName()
    {
        return optString(adapterDetails, "account_name");
    }

    String getContainerName()
    {
        return optString(adapterDetails, "container_name");
    }

    String getExternalAccountId()
    {
        return optString(adapterDetails, "external_account_id");
    }

    String getFolderId()
    {
        return optString(adapterDetails, "folder_id");
    }

    String getCurrentToken()
    {
        String access_token = getAccessToken();
        String new_token = refreshedTokens.get(access_token);
        if (new_token != null)
            return new_token;
        return access_token;
    }

    String getRefreshTokenApi()
    {
        return optString(adapterDetails, "refresh_token_api");
    }

    String getSharedLinkAccess()
    {
        return optString(adapterDetails, "shared_link_access");
    }

    boolean isPublicLink()
    {
        // The comparison ignores case, and a missing setting gives false.
        return "Public".equalsIgnoreCase(getSharedLinkAccess());
    }

    void updateAccessToken(String access_token)
    {
        String orig_token = getAccessToken();
        // Passing the original token back records nothing, so the map holds only tokens that
        // differ from the original.
        if (!orig_token.equals(access_token))
            refreshedTokens.put(orig_token, access_token);
    }
}

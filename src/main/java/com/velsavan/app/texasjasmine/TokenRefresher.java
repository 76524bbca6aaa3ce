/*
 * Refreshes a cloud account's access token by POSTing a JSON body, holding the current session
 * token and the account's external id, to the account's refresh API. The network call runs
 * synchronously on the caller's thread. The result comes back through a TokenCallback: onSuccess
 * with the new access token from the response's "token" object, or onError with a message.
 * refreshToken wires success to the account's updateAccessToken and does nothing on error.
 */
package com.velsavan.app.texasjasmine;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenRefresher {

    /**
     * Decodes UTF-8 line by line and joins the lines with no separator, so newlines in the body
     * are dropped; the reader is closed afterwards.
     */
    private static String readStream(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        reader.close();
        return builder.toString();
    }

    /**
     * Without a session the token is null, buildTokenJson then returns null, and the error ends in
     * the empty onError, leaving the account unchanged.
     */
    static void refreshToken(CloudAccount cloudAccount) {
        String currentToken = null;
        if (TorvoVia.session != null && TorvoVia.session.currentSession != null) {
            currentToken = TorvoVia.session.currentSession.token;
        }

        postTokenRequest(cloudAccount.getExternalAccountId(), cloudAccount.getRefreshTokenApi(), currentToken, new TokenCallback() {
            @Override
            public void onSuccess(String newToken) {
                cloudAccount.updateAccessToken(newToken);
            }

            @Override
            public void onError(String errorMessage) {

            }
        });
    }

    private static void postTokenRequest(String externalAccountId, String apiUrl, String apiRequestToken, TokenCallback callback) {
        HttpURLConnection httpURLConnection = null;
        try {
            URL externalAccountIdURL = new URL(apiUrl);
            httpURLConnection = (HttpURLConnection) externalAccountIdURL.openConnection();
            httpURLConnection.setRequestMethod("POST");
            // The JSON body is written below; Java's own HttpURLConnection refuses to write without this.
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestProperty("Content-length", "0");
            // Waits up to 15 seconds to connect.
            httpURLConnection.setConnectTimeout(15 * 1000);
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            httpURLConnection.setRequestProperty("Accept", "application/json");

            String jsonData = buildTokenJson(apiRequestToken, externalAccountId);
            if (jsonData == null) {
                // Thrown only so the catch below reports it; onError receives this message.
                throw new RuntimeException("apiRequestToken and/or externalAccountId are null");
            }

            httpURLConnection.setFixedLengthStreamingMode(jsonData.length());

            OutputStream os = httpURLConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(jsonData);

            writer.flush();
            writer.close();
            os.close();

            String error;
            // Writing the body has already opened the connection, so this call has no further
            // effect; getResponseCode then reads the server's reply.
            httpURLConnection.connect();
            if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // A body of {"token":{"access_token":"abc"}} yields "abc"; a missing object or key
                // yields an empty string, which is reported as an error below.
                JSONObject jSonObject = new JSONObject(readStream(httpURLConnection.getInputStream())).optJSONObject("token");
                String token = jSonObject == null ? "" : jSonObject.optString("access_token");

                if (!token.isEmpty()) {
                    callback.onSuccess(token);
                    return;
                }

                error = "A refreshed token was not returned by the server.";
            } else {
                // Any non-200 reply reports the HTTP reason phrase, e.g. "Unauthorized" for 401.
                error = httpURLConnection.getResponseMessage();
            }
            callback.onError(error);
        } catch (Exception e) {
            callback.onError(e.getMessage());
        } finally {
            // Disconnects on every path, success, error or exception.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    /**
     * Returns null when either value is null; a JSONException is printed and also yields null.
     */
    private static String buildTokenJson(String apiRequestToken, String externalAccountId) {
        if (apiRequestToken != null && externalAccountId != null) {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("token", apiRequestToken);
                jsonObject.put("externalAccountId", externalAccountId);
                return jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Exactly one of the two methods is called per request, on the thread that made the request.
     */
    interface TokenCallback {
        void onSuccess(String mToken);

        void onError(String errorMessage);
    }
}

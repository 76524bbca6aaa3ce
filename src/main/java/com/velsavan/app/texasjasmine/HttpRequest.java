package com.velsavan.app.texasjasmine;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Base64;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * One HTTP call (a GET, or a POST of form params) through the shared client of HttpClientFactory.
 * Param values are given plain and form-encoded here. The response text is in responseBody, null
 * when the call failed or the server answered with an error status. A service with its own client
 * certificate or trust (ScanSessionHelper) is called over https with those.
 */
public class HttpRequest {

    private final DefaultHttpClient client;
    private String url;
    private String method = "GET";
    private final LinkedHashMap<String, String> params = new LinkedHashMap<>();
    private final LinkedHashMap<String, String> headers = new LinkedHashMap<>();
    private String user, password, tokenParam;
    private ProgressDialog progress;

    public int timeoutMs = 30000;
    public volatile String responseBody;
    /** True while the request runs. */
    public volatile boolean active;
    /** Set to drop the response: the callback of an async call is then not run. */
    public volatile boolean cancelled;

    public HttpRequest(DefaultHttpClient client) {
        this.client = client;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    /** Merges the given params into those already set; a key set again keeps its place. */
    public void setParams(Map<String, ?> values) {
        addParams(values);
    }

    public void addParams(Map<String, ?> values) {
        if (values != null) {
            for (Map.Entry<String, ?> entry : values.entrySet()) {
                addParam(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
            }
        }
    }

    public void addParam(String name, String value) {
        params.put(name, value);
    }

    public void setHeaders(Map<String, String> values) {
        headers.putAll(values);
    }

    /** HTTP basic authentication; nothing is sent when user is null. */
    public void setCredentials(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /** Names the param that carries the session token; it is sent with the current token. */
    public void setTokenParam(String name) {
        this.tokenParam = name;
    }

    public String getResponse() {
        return responseBody;
    }

    /** Sends the request and waits for the answer (not on the UI thread). */
    public void execute() {
        active = true;
        String body = null;
        try {
            if (tokenParam != null && TorvoVia.session != null && TorvoVia.session.currentSession != null) {
                params.put(tokenParam, TorvoVia.session.currentSession.token);
            }
            List<NameValuePair> pairs = new ArrayList<>();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
            boolean post = "POST".equalsIgnoreCase(method);
            String target = post || pairs.isEmpty() ? url
                    : url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(pairs, "UTF-8");
            MainActivities main = MainActivities.currentInstance;
            AppSettings service = main == null ? null : main.activeService;
            KeyManager[] kms = service == null ? null : service.getKeyManagers();
            TrustManager[] tms = service == null ? null : service.getTrustManagers();
            if (target.startsWith("https:") && (kms != null || tms != null)) {
                body = sendWithCertificates(target, post ? URLEncodedUtils.format(pairs, "UTF-8") : null, kms, tms);
            } else {
                HttpRequestBase request;
                if (post) {
                    HttpPost httpPost = new HttpPost(target);
                    httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
                    request = httpPost;
                } else {
                    request = new HttpGet(target);
                }
                for (Map.Entry<String, String> header : headersWithAuth().entrySet()) {
                    request.setHeader(header.getKey(), header.getValue());
                }
                HttpConnectionParams.setConnectionTimeout(request.getParams(), timeoutMs);
                HttpConnectionParams.setSoTimeout(request.getParams(), timeoutMs);
                HttpResponse response = client.execute(request);
                String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
                body = response.getStatusLine().getStatusCode() < 400 ? text : null;
            }
        } catch (Exception e) {
            Log.e("readr", "Request to " + url + " failed", e);
        } finally {
            responseBody = body;
            active = false;
        }
    }

    /**
     * Sends the request on a worker thread. With an activity, a progress dialog with the message
     * progressRes (when above 0) shows meanwhile and onDone runs on the UI thread; without one,
     * onDone runs on the worker thread.
     */
    public void execute(final Activity activity, final Runnable onDone, final int progressRes) {
        if (activity != null && progressRes > 0) {
            showProgress(activity, progressRes, 0, true);
        }
        new Thread(() -> {
            execute();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    dismissProgress();
                    if (!cancelled && onDone != null) {
                        onDone.run();
                    }
                });
            } else if (!cancelled && onDone != null) {
                onDone.run();
            }
        }).start();
    }

    /** Shows a progress dialog for this request; call on the UI thread. titleRes 0 = no title. */
    public void showProgress(Activity activity, int messageRes, int titleRes, boolean indeterminate) {
        dismissProgress();
        if (!activity.isFinishing()) {
            progress = ProgressDialog.show(activity, titleRes > 0 ? activity.getString(titleRes) : null,
                    activity.getString(messageRes), indeterminate);
        }
    }

    public void dismissProgress() {
        if (progress != null) {
            try {
                progress.dismiss();
            } catch (Exception e) {
                Log.e("readr", "Progress dialog already gone", e);
            }
            progress = null;
        }
    }

    private Map<String, String> headersWithAuth() {
        LinkedHashMap<String, String> all = new LinkedHashMap<>(headers);
        if (user != null) {
            String pair = user + ":" + (password == null ? "" : password);
            all.put("Authorization", "Basic " + Base64.encodeToString(pair.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        }
        return all;
    }

    private String sendWithCertificates(String target, String form, KeyManager[] kms, TrustManager[] tms) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        try {
            ScanSessionHelper.applySslContext(connection, kms, tms);
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setRequestMethod(form != null ? "POST" : "GET");
            for (Map.Entry<String, String> header : headersWithAuth().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            return connection.getResponseCode() < 400 ? StringUtils.readStreamToString(connection.getInputStream()) : null;
        } finally {
            connection.disconnect();
        }
    }
}

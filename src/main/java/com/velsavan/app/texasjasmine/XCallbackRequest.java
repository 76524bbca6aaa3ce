/*
 * Turns an incoming x-callback URI into credentials, a service id, callback URLs and pass-through
 * parameters, then authenticates the user and picks a service. authenticate first tries services
 * saved offline, refreshing them online in a background thread, and falls back to a blocking
 * online login. The chosen service and any error message are left in fields for the caller.
 * buildUri later writes the collected parameters onto a callback URL. Two static caches are shared
 * by all instances: device default parameters, filled once, and the last successful credentials,
 * reused for up to 30 minutes.
 */
package com.velsavan.app.texasjasmine;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class XCallbackRequest {
	/**
	 * Holds the last login outcome; authenticate overwrites it after every attempt, with nulls
	 * when the attempt fails.
	 */
	private static final CachedCredentials cachedCredentials = new CachedCredentials();
	private static final LinkedHashMap<String, String> cachedDefaults = new LinkedHashMap();

	private String username;
	private String password;
	private String serviceId;
	
	Uri uri;
	UserSession services;
	AppSettings service;
	String errorMessage;
	String sourceUrl;
	String successUrl;
	String errorUrl;
	String cancelUrl;

	Context ctx;
	String sourceId;
	/**
	 * Each value is either a single object or a List holding every value of a repeated key.
	 */
	LinkedHashMap<String, Object> params;
	/**
	 * Maps each result key found in the URI to its value; buildUri uses these pairs to rename
	 * entries of params.
	 */
	LinkedHashMap<String, String> extraParams;

	/**
	 * Parsing errors are logged and leave the fields partly filled instead of failing
	 * construction.
	 */
	public XCallbackRequest(Uri request, String sourceId, Context ctx) {
		this.ctx = ctx;
		this.sourceId = sourceId;
		this.params = new LinkedHashMap<>();
		this.extraParams = new LinkedHashMap<>();
		try {
			parseUri(request);
		} catch (Exception e) {
			Log.e("readr", "Trouble processing x-callback source URI " + request, e);
		}
	}

	/**
	 * Each source entry renames dest's entry under the source key to the name given by the source
	 * value, but only when dest holds a non-null value there.
	 */
	private static void copyParams(LinkedHashMap<String, String> source, LinkedHashMap<String, Object> dest) {
		for (Map.Entry<String, String> pa : source.entrySet()) {
			XCallbackRequest.moveParam(dest, pa.getKey(), pa.getValue());
		}
	}
	
	public static LinkedHashMap<String, String> getDefaultParams(Context ctx) {
		LinkedHashMap<String, String> defs = cachedDefaults;
		// Filled only on the first call, while the map is empty. Later calls return the same map
		// unchanged, so values such as the app version are read once per process.
		if (defs.isEmpty()) {
			defs.put("udid", TorvoVia.getUdid(ctx));
			defs.put("appversion", TorvoVia.getAppVersion(ctx));
			defs.put("os", "android-" + Build.VERSION.RELEASE);
			defs.put("make", Build.PRODUCT);
			defs.put("brand", Build.BRAND);
			defs.put("android_api", String.valueOf(Build.VERSION.SDK_INT));
			if (NfcHelper.isNfcSupported(ctx))
				defs.put("nfc_device", "1");
		}
		return defs;
	}

	private boolean hasPassword() {
		return password != null && password.trim().length() > 0;
	}

	private boolean hasUsername() {
		return username != null && username.trim().length() > 0;
	}

	private boolean parseServices(String xml, boolean save) {
		boolean ok = false;
		// The response only counts as a services document when its trimmed text starts with an XML
		// declaration and ends with </xml>. Anything else sets the generic request-failed message.
		if (xml != null && xml.trim().startsWith("<?xml version") && xml.trim().endsWith("</xml>")) {
			try {
				UserSession svc = new UserSession(xml, username, password, ctx);
				// Saving happens before the status check, so a session is saved even when its
				// status is not ok.
				if (save) {
					boolean s = TorvoVia.saveSession(ctx, svc);
					XCallbackActivity.logDebug(String.format("SAVED=%s FOR u=%s, p=%s", "" + s, username, "****"));
				}
				if (svc.isStatusOk()) {
					services = svc;
					ok = true;
					// A failed offline attempt before this login leaves no message behind.
					errorMessage = null;
				} else {
					errorMessage = svc.messageText;
				}
			} catch (Exception e) {
				// A parse failure only logs and returns false, keeping any earlier errorMessage.
				Log.e("readr", "Failed to parse services XML", e);
			}
		} else
			errorMessage = ctx.getString(R.string.xcb_request_failed);
		return ok;
	}

	private boolean loginOffline() {
		String xml = TorvoVia.loadOfflineServices(ctx, username, password);
		return parseServices(xml, false);
	}

	private boolean loginOnline() {
		// rewriteUrlForEnv returns the username to send at index 0 and the login URL at index 1.
		String[] rewritten = TorvoVia.rewriteUrlForEnv(username, ctx.getString(R.string.login_url));
		String u = rewritten[0];
		String loginUrl = rewritten[1];
		LinkedHashMap<String, Object> data = new LinkedHashMap<>();
		data.putAll(getDefaultParams(ctx));
		// Only the scheme, host and path of the incoming URI are sent, so its query, which carries
		// the credentials, is left out.
		data.put("x-callback-url", uri.getScheme() + "://" + uri.getHost() + uri.getPath());
		data.put("username", u);
		data.put("password", password);
		TorvoVia.fillRequestParams(ctx);
		HttpRequest req = HttpClientFactory.getInstance().newSession();
		req.setUrl(loginUrl);
		req.setMethod("POST");
		req.setParams(data);
		TorvoVia.applyUdidParams(req, ctx);
		XCallbackActivity.logDebug(String.format("LOGIN ONLINE FOR u=%s, p=%s", u, "****"));
		// The request runs synchronously, so the caller blocks until a response arrives.
		req.execute();
		return parseServices(req.getResponse(), true);
	}

	private static void moveParam(LinkedHashMap<String, Object> map, String oldKey, String newKey) {
		if (oldKey == null || newKey == null)
			return;
		Object value = map.get(oldKey);
		if (value != null) {
			map.put(newKey, value);
			map.remove(oldKey);
		}
	}

	@TargetApi(11)
	private void parseUri(Uri request) {
		uri = request;
		if (request == null)
			return;
		
		// getQueryParameterNames needs API 11, which is why the method carries that annotation.
		Set<String> paramKeys = uri.getQueryParameterNames();
		for (String key : paramKeys) {
			String value;
			// The three cr_ keys are stored in fields and also in params. Callback URL keys go
			// only to fields, and result keys go to extraParams. All other keys are added to
			// params with every value given for the key.
			if ("cr_username".equals(key))
				value = username = uri.getQueryParameter(key);
			else if ("cr_password".equals(key))
				value = password = uri.getQueryParameter(key);
			else if ("cr_service_id".equals(key))
				value = serviceId = uri.getQueryParameter(key);
			else {
				if ("x-success".equals(key))
					successUrl = uri.getQueryParameter(key);
				else if ("x-source".equals(key))
					sourceUrl = uri.getQueryParameter(key);
				else if ("x-error".equals(key))
					errorUrl = uri.getQueryParameter(key);
				else if ("x-cancel".equals(key))
					cancelUrl = uri.getQueryParameter(key);
				// Store as extra param if it is a known result key
				else if (!storeExtraParam(key, uri.getQueryParameter(key)))
					// Parse out param into list if key is repeated
					addParam(key, uri.getQueryParameters(key));
				continue;
			}
			params.put(key, value);
		}
		// Runs after the loop so that a missing password can be filled from the credential cache.
		setCredentials(username, password);
	}

	private boolean storeExtraParam(String key, String value) {
		// Needs a non-null value and a key listed in CallbackHandler.resultKeys; otherwise the
		// caller adds the pair as an ordinary param.
		boolean store = value != null && CallbackHandler.resultKeys.contains(key);
		if (store)
			extraParams.put(key, value);
		return store;
	}

	/**
	 * Picks the first service whose id equals serviceId, or the first service of all when no id
	 * was given. Finding none sets the not-found message.
	 */
	private boolean selectService() {
		if (services != null) {
			for (AppSettings cfg : services.services) {
				if (serviceId != null && !serviceId.equals(cfg.id))
					continue;
				service = cfg;
				return true;
			}
		}
		errorMessage = ctx.getString(R.string.xcb_service_not_found);
		return false;
	}

	/**
	 * A new key stores the value as given, and a repeated key becomes a fresh LinkedList holding
	 * the old and new values. For example, a=1 then a=2 gives [1, 2], and adding [3, 4] then gives
	 * [1, 2, 3, 4]. An existing list is copied, not changed.
	 */
	public void addParam(String key, Object value) {
		LinkedList newVals;
		Object cur = params.get(key);
		if (cur == null)
			params.put(key, value);
		else {
			if (cur instanceof List) {
				newVals = new LinkedList((List)cur);
				if (value instanceof List)
					newVals.addAll((List)value);
				else
					newVals.add(value);
			} else {
				newVals = new LinkedList();
				newVals.add(cur);
				newVals.add(value);
			}
			params.put(key, newVals);
		}
	}

	public void addParams(LinkedHashMap<String, Object> newParams) {
		for (Map.Entry<String, Object> pa : newParams.entrySet())
			addParam(pa.getKey(), pa.getValue());
	}

	/**
	 * Requires both a username and a password. When offline services parse, the online login still
	 * runs in the background and ok stays true; otherwise the result of the blocking online login
	 * decides.
	 */
	public boolean authenticate() {
		boolean ok = isComplete();
		if (ok) {
			if (loginOffline()) {
				// If we got cached services, spawn an async thread to refresh
				new Thread(new Runnable() {
					@Override
					public void run() {
						loginOnline();
					}
				}).start();
				// Cached services are already there, go on to select one.
			} else {
				ok = loginOnline();
			}
			if (ok)
				ok = selectService();
		}
		// A failed attempt clears the cache, so a later request without a password gets none
		// filled in.
		cachedCredentials.store(ok ? username : null, ok ? password : null);
		return ok;
	}

	public Uri buildUri(String sourceUrl) {
		Uri.Builder uriBld = Uri.parse(sourceUrl).buildUpon();
		// Works on a copy so the renames from extraParams leave params unchanged. List values
		// become repeated query parameters, and null values are skipped.
		LinkedHashMap<String, Object> pList = new LinkedHashMap<String, Object>(params);
		copyParams(extraParams, pList);
		Object value;
		for (Map.Entry<String, Object> param : pList.entrySet()) {
			value = param.getValue();
			if (value instanceof List) {
				for (Object v : (List)value) {
					uriBld.appendQueryParameter(param.getKey(), v.toString());
				}
			} else if (value != null) {
				uriBld.appendQueryParameter(param.getKey(), value.toString());
			}
		}
		return uriBld.build();
	}

	public String getPassword() {
		return password;
	}

	public String getUsername() {
		return username;
	}

	public boolean isComplete() {
		return hasUsername() && hasPassword();
	}

	void setCredentials(String u, String p) {
		username = u;
		password = p;
		// cr_username is written back to params even when it is null; buildUri skips null values.
		params.put("cr_username", u);
		// Only a username without a password consults the cache, and only a cache entry with the
		// same username that is at most 30 minutes old supplies the password.
		if (hasUsername() && !hasPassword()) {
			CachedCredentials creds = cachedCredentials;
			if (creds != null && !creds.isExpired()) {
				if (this.username.equals(creds.username)) {
					this.password = creds.password;
				}
			}
		}
	}
	
	private static class CachedCredentials {
		String username, password;
		long savedAt;
		
		boolean isExpired() {
			// Expired if more than 30 minutes old
			return (System.currentTimeMillis() - savedAt) / (60D * 1000D) > 30D;
		}
		
		void store(String u, String p) {
			this.username = u;
			this.password = p;
			this.savedAt = System.currentTimeMillis();
		}
	}
}

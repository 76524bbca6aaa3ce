/*
 * Runs one x-callback request on its own looper thread and talks to its caller only through
 * Messenger messages. start2 launches a worker thread, which creates the handler and sends
 * READY_TO_WORK carrying the handler's Messenger. An X_CALLBACK_ACTION message with a request Uri
 * then starts the work: handleCallbackUri builds the session once, asks for login details until
 * the request is complete, authenticates, and dispatches to a camera scan, a Dropbox pick or a web
 * view. Scan and Dropbox outcomes return as ACTIVITY_RESULT, may be submitted to a server, are
 * added to the session, and end in navigateOrFinish, which tells the caller to open a callback URL
 * or finish.
 */
package com.velsavan.app.texasjasmine;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class CallbackHandler extends Handler {

	/**
	 * Messages are matched on the ordinal of these constants in msg.what, so both sides must use
	 * this same enum order.
	 */
	public static enum MessageType {
		READY_TO_WORK,
		CANCEL_CALLBACK,
		LOGIN_INFO_REQUEST,
		LOGIN_INFO,
		QUIT_LOOP,
		START_ACTIVITY,
		START_ACTIVITY_FOR_RESULT,
		ACTIVITY_RESULT,
		FINISH_ACTIVITY,
		UPDATE_LABEL,
		X_CALLBACK_ACTION
    }
	
	/** Result parameter names */
	static final List<String> resultKeys =
			Arrays.asList("cr_scan_value", "cr_scan_format",
					"cr_dropbox_link", "cr_dropbox_file", "cr_dropbox_type",
					"cr_dropbox_user", "cr_callback_message", "cr_scan_status",
					"cr_scan_response", "cr_scan_id");

	// ----------

	private Context context;
	
	/**
	 * Created from the first callback Uri and kept afterwards, so a later LOGIN_INFO retries the
	 * same request instead of starting a new one.
	 */
	private XCallbackRequest session;
	
	/**
	 * Target of every outgoing message; the worker thread sets it before the looper starts.
	 */
	private Messenger replyMessenger;

	// ---------------------------------------------------------------------

	@TargetApi(18)
	@Override
	public void handleMessage(Message msg) {
		// QUIT_LOOP ends this thread's looper. From API 18, quitSafely still delivers messages
		// that are already due, while quit on older releases drops everything still queued.
		if(msg.what == MessageType.QUIT_LOOP.ordinal()) {
			if(ScanEngine2.isApiLevelTooLow(18, null)) {
				Looper.myLooper().quit();
			} else {
				Looper.myLooper().quitSafely();
			}
			XCallbackActivity.logDebug("QUIT_LOOP: "+msg);

		} else if(msg.what == MessageType.CANCEL_CALLBACK.ordinal()) {
			if(session != null) {
				// The cancel text is recorded only when a request exists; navigateOrFinish(false)
				// then prefers the cancel URL.
				session.addParam("cr_callback_message", context.getString(R.string.xcb_action_canceled));
			}
			navigateOrFinish(false);
			XCallbackActivity.logDebug("CANCEL_CALLBACK: "+msg);

		} else if(msg.what == MessageType.X_CALLBACK_ACTION.ordinal()) {
			handleCallbackUri((Uri) msg.obj);
			XCallbackActivity.logDebug("X_CALLBACK_ACTION: "+msg);

		} else if(msg.what == MessageType.LOGIN_INFO.ordinal()) {
			if (session != null) {
                // Index 0 holds the username and index 1 the password, the same order
                // LOGIN_INFO_REQUEST sends.
                String[] userPass = (String[]) msg.obj;
                session.setCredentials(userPass[0], userPass[1]);
				handleCallbackUri(session.uri);
			} else {
				handleCallbackUri(null);
			}
			XCallbackActivity.logDebug("LOGIN_INFO: "+msg);

		} else if(msg.what == MessageType.ACTIVITY_RESULT.ordinal()) {
			handleActivityResult(msg.arg1, msg.arg2, msg.obj);
			XCallbackActivity.logDebug("ACTIVITY_RESULT: "+msg);
		}
	}

	// ---------------------------------------------------------------------

	private void handleScanCamera() {
		// Scanning needs an authorized service. If the engine cannot be made ready, a map holding
		// only a message is posted back through the normal ACTIVITY_RESULT path, where the missing
		// cr_scan_value makes it end as a failure.
		if(session.service != null && session.service.isAuthorized()) {
			final ScanResultSender resultSender = new ScanResultSender(session.service, context, new Messenger(this));
			if (resultSender.ensureReady()) {
				resultSender.launchScan(session.uri);
			} else {
				final LinkedHashMap<String, Object> results = new LinkedHashMap<>();
				results.put("cr_callback_message", context.getString(R.string.xcb_activation_failed));
				resultSender.sendResult(results);
			}
		} else {
			// An inactive service answers at once instead of leaving the caller waiting.
			session.addParam("cr_callback_message", context.getString(R.string.xcb_authorization_failed));
			navigateOrFinish(false);
		}
	}

	/**
	 * Asks the caller to start the Dropbox picker for a result under request code 10263, which
	 * handleActivityResult uses to recognize the returned Intent.
	 */
	private void startDropboxCollect() {
		final Message msg = Message.obtain();

    	final Intent dropboxIntent = new Intent(context, XCallbackDropboxActivity.class);
    	dropboxIntent.putExtra("cr_service_id", session.service.id);
    	dropboxIntent.putExtra("cr_username", session.services.appId);

    	XCallbackActivity.logDebug("DBX_INTENT: "+dropboxIntent);
    	msg.what = MessageType.START_ACTIVITY_FOR_RESULT.ordinal();
    	msg.arg1 = 10263;
    	msg.obj = dropboxIntent;
    	sendMessage(replyMessenger, msg);
	}

	private void handleCallbackUri(final Uri uri) {
		// The handler method is the Uri path without its leading slash; for example, a path of
		// "/scan-camera" selects "scan-camera".
		final String host = (uri == null) ? null : uri.getPath();
		final String handlerMethod = (host != null && host.startsWith("/")) ? host.substring(1) : host;

        if(session == null) {
            session = new XCallbackRequest(uri, handlerMethod, context);
        }
		updateLabel(R.id.xcbSourceText, session.sourceUrl);

		// An incomplete session asks the caller for login details, prefilled with the current
		// values. The reply arrives as LOGIN_INFO and re-enters this method with the session Uri.
		if (!session.isComplete()) {
            final Message msg = Message.obtain();
            msg.what = MessageType.LOGIN_INFO_REQUEST.ordinal();
            msg.obj = new String[]{session.getUsername(), session.getPassword()};
            sendMessage(replyMessenger, msg);
		} else {
			String errorMessage;
			// Failed authentication and an unknown method both end at the cancel URL with a
			// message. The session's own error text is preferred over the generic string.
			if (!session.authenticate()) {
				errorMessage = session.errorMessage;
                if(errorMessage == null)  errorMessage = context.getString(R.string.xcb_authorization_failed);
			} else if ("scan-camera".equals(handlerMethod)) {
				handleScanCamera();
				return;
			} else if ("dropbox-collect".equals(handlerMethod)) {
				startDropboxCollect();
				return;
			} else if ("web-view".equals(handlerMethod)) {
				// Marks the request so that navigateOrFinish, which checks cr_open_in_app on the
				// built callback Uri, can choose the in-app view on the success path.
				session.addParam("cr_open_in_app", "true");
				navigateOrFinish(true);
				return;
			} else {
				errorMessage = session.errorMessage;
                if(errorMessage == null)  errorMessage = context.getString(R.string.xcb_unknown_request);
			}
			session.addParam("cr_callback_message", errorMessage);
			
			navigateOrFinish(false);
		}
	}

	// ---------------------------------------------------------------------

	@SuppressWarnings("unchecked")
	private void handleActivityResult(final int requestCode, final int resultCode, final Object data) {
		LinkedHashMap<String, Object> results = null;
		String primaryKey = null;
		// Code 10262 is the one sendResult uses, so scan results arrive as a ready map; code 10263
		// marks the Dropbox picker, whose Intent is unpacked here. primaryKey names the entry
		// whose presence means success.
		if(requestCode == 10262) {
			results = (LinkedHashMap<String, Object>) data;
			primaryKey = "cr_scan_value";

		} else if(requestCode == 10263) {
			results = new LinkedHashMap<String, Object>();
			primaryKey = "cr_dropbox_link";
			final Intent dropboxResults = (Intent) data;
			if(dropboxResults != null) {
				final Uri link = dropboxResults.getData();
				// A missing data Uri still stores an empty link, which counts as success because
				// the key is present. String concatenation turns a missing extra into the text
				// "null".
				results.put("cr_dropbox_link", (link == null) ? "" : link.toString());
				results.put("cr_dropbox_file", ""+dropboxResults.getStringExtra("cr_dropbox_file"));
				results.put("cr_dropbox_type", ""+dropboxResults.getStringExtra("cr_dropbox_type"));
				results.put("cr_dropbox_user", ""+dropboxResults.getStringExtra("cr_dropbox_user"));

			} else {
				// A null Intent means the pick was canceled: only a message is stored,
				// cr_dropbox_link stays absent, and the request ends at the cancel URL.
				results.put("cr_callback_message", context.getString(R.string.xcb_action_canceled));
			}

			XCallbackActivity.logDebug("REQUEST_CODE_DROPBOX: "+data+"\n\t"+results);
		}

		// When the request Uri sets cr_scan_to_server, the primary value is submitted, and the
		// submitter's status, response and id are added only if they are non-null.
		if(hasTrueParam(session.uri, "cr_scan_to_server")) {
			final String scanValue = (String) results.get(primaryKey);
			if (scanValue != null) {
				final ScanSubmitter submitter = new ScanSubmitter(session);
				submitter.submitScan(scanValue, (String) results.get("cr_scan_format"));

				// add any return results from the scan submitter...
				if (submitter.resultType != null) {
					results.put("cr_scan_status", submitter.resultType);
				}
				if (submitter.errorMessage != null) {
					results.put("cr_scan_response", submitter.errorMessage);
				}
				if (submitter.resultCode != null) {
					results.put("cr_scan_id", submitter.resultCode);
				}
			}
		}

		finishWithResult(results, primaryKey);
	}

	/** True if the query parameter is "true" (any case) or "1". */
	private boolean hasTrueParam(Uri uri, String name) {
		final String value = uri.getQueryParameter(name);
		return value != null && (value.equalsIgnoreCase("true") || value.equals("1"));
	}

	// ---------------------------------------------------------------------

	/**
	 * Adds the results to the request, then navigates to the success or cancel URL.
	 */
	private void finishWithResult(LinkedHashMap<String, Object> results, String primaryKey) {
		// Success depends only on whether the primary key is present, not on its value; the
		// parameters are added either way.
		final boolean isSuccess = results.containsKey(primaryKey);
		session.addParams(results);
		navigateOrFinish(isSuccess);
	}
	     
	/**
	 * Asks the activity to open the cancel or success URL, or to finish if there is no callback URL.
	 */
	private void navigateOrFinish(boolean ok) {
        // Failure prefers the cancel URL but falls back to the success URL, success always uses
        // the success URL, and with neither the caller is told to finish.
        String callbackUrl = ok ? null : session.cancelUrl;

        final Message msg = Message.obtain();
        if (callbackUrl == null) {
            callbackUrl = session.successUrl;
        }
        if (callbackUrl == null) {
			msg.what = MessageType.FINISH_ACTIVITY.ordinal();

        } else {
			final Uri callbackUri = session.buildUri(callbackUrl);
			// A true cr_open_in_app on the built Uri opens it in the app's web view; otherwise the
			// system handles a view intent.
			if(hasTrueParam(callbackUri, "cr_open_in_app")) {
				final Intent inAppIntent = XCallbackWebViewActivity.createCurlIntent(context, callbackUri, session.service, null);
				XCallbackActivity.logDebug("IN_APP_INTENT: "+inAppIntent);
				msg.what = MessageType.START_ACTIVITY.ordinal();
                msg.obj = inAppIntent;
            } else {
				// open the callback URL with a view intent
				final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				viewIntent.setData(callbackUri);
				msg.what = MessageType.START_ACTIVITY.ordinal();
                msg.obj = viewIntent;
            }
        }

		sendMessage(replyMessenger, msg);
    }

    /** Sends message to the specified target. */
    public static boolean sendMessage(Messenger targetMessenger, Message msg) {
        // Any exception on delivery, including a null target, is logged and reported as false.
        try
        {
            targetMessenger.send(msg);
            return true;
        }
        catch(Exception ex)
        {
            Log.e("readr", "Target Handler no longer exists: "+msg, ex);
        }
        return false;
    }

    private void updateLabel(int labelId, String value) {
		if(value != null) {
			final Message msg = Message.obtain();
			msg.what = MessageType.UPDATE_LABEL.ordinal();
			msg.arg1 = R.id.xcbSourceText;
            msg.obj = value;
            sendMessage(replyMessenger, msg);
		}
	}
	
	// =====================================================
    
    private static class CallbackWorker extends Thread {
    	
    	CallbackHandler handler;
    	Context context;
        Messenger messenger;

    	CallbackWorker(Messenger messenger, Context context) {
            this.messenger = messenger;
            this.context = context;
    	}

        @Override
    	public void run() {
    		// Looper.prepare must come before the handler is created so the handler binds to this
    		// thread's queue; Looper.loop then blocks until QUIT_LOOP.
    		Looper.prepare();
    		handler = new CallbackHandler(context);
			handler.replyMessenger = messenger;
			if(messenger != null) {
				final Message msg = Message.obtain();
				final Messenger ourMessenger = new Messenger(handler);
            	// READY_TO_WORK gives the caller this handler's Messenger in replyTo. The worker
            	// then drops its own reference, while the handler keeps it as replyMessenger.
            	msg.what = MessageType.READY_TO_WORK.ordinal();
				msg.replyTo = ourMessenger;
				CallbackHandler.sendMessage(messenger, msg);
				messenger = null;
			}

    		Looper.loop();
    	}
    }
    
    /**
     * Each call starts a separate thread with its own handler and session.
     */
    public static void start2(Messenger replyMessenger, Context context) {
  		new CallbackWorker(replyMessenger, context).start();
    }
    
    // =====================================================

    private CallbackHandler(Context context) {
		this.context = context;
	}
}

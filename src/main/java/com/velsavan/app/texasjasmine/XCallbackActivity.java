package com.velsavan.app.texasjasmine;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.provider.Browser;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.velsavan.app.texasjasmine.CallbackHandler.MessageType;

import java.lang.ref.WeakReference;

/**
 * App-Callback activity that shows progress and login UI while exchanging
 * messages with the callback handler. It can also launch other activities
 * (e.g. a web browser) with an intent prepared by the handler.
 */
public class XCallbackActivity extends BaseActivity {
    
    /**
     * Off by default; while false, logDebug returns before reading the clock, so lastLogTime stays
     * 0.
     */
    private static boolean loggingEnabled = false;
    
    /**
     * Time in milliseconds of the previous logged line; 0 means nothing has been logged yet.
     */
    static long lastLogTime = 0;
    
    /**
     * Messenger of the callback handler. It is picked up from the
     * READY_TO_WORK message.
     */
    private Messenger replyMessenger = null;
    
    /**
     * Perform the dispatch for messages received in this activity.
     */
    private Handler messageHandler;
    
    /**
     * UI element for displaying current progress messages.
     */
    private TextView progressText;
    
    /**
     * UI element for displaying an overview of the currently active
     * :x-callback: source.
     */
    private TextView sourceText;
    
    /**
     * Progress indicator and the container of the login form.
     */
    private View progressView, loginLayout;
    
    /**
     * UI element for receiving the user-provided username.
     */
    private TextView usernameText;
    
    /**
     * UI element for receiving the user-provided password.
     */
    private TextView passwordText;
    
    /**
     * Sends a QUIT_LOOP message to the callback handler and finishes this
     * activity.
     */
    private void sendQuitAndFinish(Message srcMsg) {
        sendMessage(createMessage(MessageType.QUIT_LOOP, 0, 0, null));
        finish();
    }
    
    private void showLoginRequest(Message msg) {
        /*
         * Show the login form, populated with the credentials carried by the
         * message.
         */
        progressView.setVisibility(View.GONE);
        loginLayout.setVisibility(View.VISIBLE);
        progressText.setText(R.string.xcb_enter_credentials);
        // msg.obj must be a String[] with at least two entries, username first and password
        // second; any other shape throws here.
        String[] credentials = (String[]) msg.obj;
        usernameText.setText(credentials[0]);
        passwordText.setText(credentials[1]);
        logDebug("LOGIN_INFO_REQUEST: " + msg);
    }
    
    /**
     * Create a message for sending to the callback handler.
     */
    private Message createMessage(MessageType msgType, int arg1, int arg2, Object obj) {
        Message msg = Message.obtain();
        // The type travels as its enum ordinal, so sender and receiver must agree on the
        // MessageType order; reordering the enum changes every value.
        msg.what = msgType.ordinal();
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        return msg;
    }
    
    /**
     * Send a message to the callback handler; finishes this activity if
     * sending fails.
     */
    private void sendMessage(Message msg) {
        try {
            // replyMessenger stays null until READY_TO_WORK arrives; any exception here, that case
            // included, is logged and ends in finish().
            replyMessenger.send(msg);
        } catch (Exception e) {
            Log.e("readr", String.format("Failed to send message [type=%d, arg1=%d, arg2=%d, obj=%s]",
                    msg.what, msg.arg1, msg.arg2, msg.obj), e);
            finish();
        }
    }
    
    /**
     * Logs the message with the time elapsed since the previous call to the
     * 'T' tag, when the logging flag is enabled.
     */
    static void logDebug(String msg) {
        // Check flag before doing anything
        if (!loggingEnabled) {
            return;
        }
        long curTime = System.currentTimeMillis();
        // On the first logged line the elapsed time is therefore 0.
        if (lastLogTime == 0) {
            lastLogTime = curTime;
        }
        // Elapsed time is printed in seconds with two decimals, e.g. 1500 ms since the last line
        // prints "T = 1.50".
        Log.d("T", String.format("T = %.02f\t:%s", (curTime - lastLogTime) / 1000d, msg));
        lastLogTime = curTime;
    }
    
    /**
     * onClick handler sending a callback message with the supplied login
     * credentials.
     */
    public void handleLoginInfoSubmit(View v) {
        // Back to the progress view before sending, so the form is hidden while the handler works
        // on the credentials.
        progressView.setVisibility(View.VISIBLE);
        loginLayout.setVisibility(View.GONE);
        progressText.setText(R.string.global_loading);
        sendMessage(createMessage(MessageType.LOGIN_INFO, 0, 0,
                new String[]{usernameText.getText().toString(), passwordText.getText().toString()}));
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent) */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Nothing is handled here: requestCode and resultCode ride in arg1 and arg2, the result
        // Intent in obj.
        sendMessage(createMessage(MessageType.ACTIVITY_RESULT, requestCode, resultCode, data));
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onBackPressed() */
    @Override
    public void onBackPressed() {
        // super is not called, so Back does not close the activity by itself; it stays until
        // FINISH_ACTIVITY, START_ACTIVITY or a failed send ends it.
        sendMessage(createMessage(MessageType.CANCEL_CALLBACK, 0, 0, null));
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle) */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TorvoVia.ensurePrefs(this);
        setContentView(R.layout.xcallback_progress);
        /* Initialize UI references. */
        progressView = findViewById(R.id.xcbProgressBar);
        progressText = (TextView) findViewById(R.id.xcbProgressText);
        sourceText = (TextView) findViewById(R.id.xcbSourceText);
        loginLayout = findViewById(R.id.xcbLoginLayout);
        usernameText = (TextView) findViewById(R.id.xcbUsernameText);
        passwordText = (TextView) findViewById(R.id.xcbPasswordText);
        // The handler must exist before start2 so the messenger passed on can deliver replies at
        // once.
        messageHandler = new ActivityMessageHandler(this);
        CallbackHandler.start2(new Messenger(messageHandler), getApplicationContext());
    }
    
    /**
     * Dispatches a message received from the callback handler.
     */
    public void dispatchMessage(Message msg) {
        // Once finishing, any incoming message only triggers the quit, so no view of a closing
        // activity is updated.
        if (isFinishing()) {
            sendQuitAndFinish(msg);
            logDebug("IS_FINISH_ACTIVITY: " + msg);
            return;
        }
        if (msg.what == MessageType.READY_TO_WORK.ordinal()) {
            sendCallbackAction(msg);
            logDebug("READY_TO_WORK: " + msg);
        } else if (msg.what == MessageType.UPDATE_LABEL.ordinal()) {
            // arg1 carries the view id of the label to change; other ids are ignored, and a null
            // obj shows as "null".
            if (msg.arg1 == R.id.xcbProgressText) {
                progressText.setText(msg.obj + "");
            } else if (msg.arg1 == R.id.xcbSourceText) {
                sourceText.setText(msg.obj + "");
            }
        } else if (msg.what == MessageType.LOGIN_INFO_REQUEST.ordinal()) {
            showLoginRequest(msg);
        } else if (msg.what == MessageType.START_ACTIVITY.ordinal()) {
            try {
                Intent intent = (Intent) msg.obj;
                // Browser.EXTRA_APPLICATION_ID lets a browser reuse one window per app; a value
                // already set by the handler is kept.
                if (intent.getStringExtra(Browser.EXTRA_APPLICATION_ID) == null) {
                    intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
                }
                // If the cast or the launch throws, the catch only logs: no quit is sent and this
                // activity stays open.
                startActivity(intent);
                logDebug("START_ACTIVITY: " + msg);
                // --Exit this activity--
                sendQuitAndFinish(msg);
            } catch (Exception e) {
                Log.e("readr", "Failed to start callback activity!", e);
            }
        } else if (msg.what == MessageType.START_ACTIVITY_FOR_RESULT.ordinal()) {
            // arg1 is the request code; the outcome comes back through onActivityResult as
            // ACTIVITY_RESULT.
            startActivityForResult((Intent) msg.obj, msg.arg1);
            logDebug("START_ACTIVITY_FOR_RESULT: " + msg);
        } else if (msg.what == MessageType.FINISH_ACTIVITY.ordinal()) {
            sendQuitAndFinish(msg);
            logDebug("FINISH_ACTIVITY: " + msg);
        }
    }
    
    /**
     * Stores the reply messenger and sends the data of this activity's intent
     * as the callback action.
     */
    public void sendCallbackAction(Message msg) {
        /*
         * Save the messenger we receive from the READY_TO_WORK message.
         */
        replyMessenger = msg.replyTo;
        // Get the data of the current request
        Uri requestUri = getIntent().getData();
        // requestUri is null when the launching intent had no data; it is sent as is.
        sendMessage(createMessage(MessageType.X_CALLBACK_ACTION, 0, 0, requestUri));
    }
    
    /**
     * Message handler class for this activity. Uses a static inner class so
     * that only a weak reference is kept to the outer activity.
     */
    private static class ActivityMessageHandler extends Handler {
        /**
         * The target activity that executes the handling actions.
         */
        private final WeakReference<XCallbackActivity> activityRef;
        
        /**
         * Create a message handler with a weak reference to the target
         * activity.
         */
        ActivityMessageHandler(XCallbackActivity activity) {
            // Only a weak reference, so queued messages do not keep a destroyed activity alive.
            activityRef = new WeakReference<XCallbackActivity>(activity);
        }
        
        /* (non-Javadoc)
         * @see android.os.Handler#handleMessage(android.os.Message) */
        @Override
        public void handleMessage(Message msg) {
            // Once the activity has been collected, further messages are dropped.
            XCallbackActivity activity = activityRef.get();
            if (activity != null) {
                activity.dispatchMessage(msg);
            }
        }
    }
}

package com.honeywell.plugins.ar;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.honeywell.misc.HSMLog;

/**
 * Provides speech recognition services to the AR application
 */
class Ears {

	private SpeechRecognizer recognizer;                                /// Android speech recognizer
	private Intent intent;                                              /// Android speech services invocation intent
	private boolean keepListening = true;                               /// Continually repeat listening when idle
	private boolean enableListenBeep = true;                            /// Enables listen "beep"
	private EarsEventListener listener;                                 /// Event listener to notify when speech result available
	private AudioManager audioManager;                                  /// Used to mute/unmute notifications during listen phase
	private boolean streamMuted = false;                                /// True while this object holds a system stream mute

    ////////////////////////////////////////////////////////////////////////////
    /**
     * Checks if speech recognition is available on this platform
     *
     * @param context Context from activity
     * @return True if speech recognition is available
     */
	public static boolean IsAvailable(Context context) {
        // Speech recognition is treated as unavailable without an active network
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // With no active network, recognition is reported unavailable whatever the recognizer
        // says.
        if (activeNetwork == null) return false;
        return SpeechRecognizer.isRecognitionAvailable(context);
	}
	
    ////////////////////////////////////////////////////////////////////////////
    /**
     * Speech recognition event handlers
     */
	private RecognitionListener recognitionListener = new RecognitionListener() {

	    public void onBeginningOfSpeech() {
            listener.onBeginningOfSpeech();
	    }

	    public void onEndOfSpeech() {
            listener.onEndOfSpeech();
	    }

	    public void	onEvent(int eventType, Bundle params) { }

	    public void	onResults(Bundle results) {
	    	try {
                if (listener != null) {
                    // The list holds up to five alternative transcriptions, as limited by
                    // EXTRA_MAX_RESULTS.
                    listener.onSpeachRecognition(results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION));
                }
                // Restarting after each result makes recognition a continuous loop until
                // stopListening clears keepListening.
                if(keepListening) {
                    startListening();
                }
	    	} catch (Exception e) {
	    		HSMLog.e(e);
	    	}
	    }
	    
	    public void	onBufferReceived(byte[] buffer) { }
	    // Errors such as silence or no match also restart the loop; otherwise listening would end
	    // after the first failed attempt.
	    public void	onError(int error) { if(keepListening) startListening(); }
	    public void	onPartialResults(Bundle results) { }
	    public void	onReadyForSpeech(Bundle params) { }
	    public void	onRmsChanged (float rmsdB) { }

	};

    ////////////////////////////////////////////////////////////////////////////
    /**
     * Ears constructor
     *
     * @param context Context from activity
     */
	public Ears(Context context) {

		intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);

        // Create speech recognizer and add a listener to it
		recognizer = SpeechRecognizer.createSpeechRecognizer(context);
		recognizer.setRecognitionListener(recognitionListener);
		
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}
	
    ////////////////////////////////////////////////////////////////////////////
    /**
     * Release resources held by the speech listener
     */
	public void dispose() {
    	try {
            stopListening();
            if (recognizer != null) {
                recognizer.stopListening();
                // Stop comes before destroy, so no session is running when the recognizer is
                // released.
                recognizer.destroy();
            }
    	} 
    	catch (Exception e) { 
    		HSMLog.e(e);
    	}
	}

    ////////////////////////////////////////////////////////////////////////////
    /**
     * Enables or disables the listen "beep"
     *
     * @param enabled True to enable the "beep" tone
     */
	public void enableListenBeep(boolean enabled) {
		enableListenBeep = enabled;
	}

    ////////////////////////////////////////////////////////////////////////////
    /**
     * Send speech recognition events to the listener
     * @param listener EarsEventListener closure that will be called when audio is detected and processed
     */
    public void setOnEarsEventListener(EarsEventListener listener) {
		this.listener = listener;
	}

    ////////////////////////////////////////////////////////////////////////////
    /**
     * Starts speech recognition
     */
	public void startListening() {
    	try {
            // The flag is set first, so a result or error from this session starts the next one.
            keepListening = true;
		    recognizer.startListening(intent);
			// Muting the system stream silences the recognizer's start tone when the beep is
			// disabled. The mute stays on until stopListening clears it.
			boolean mute = enableListenBeep != true;
			if (mute != streamMuted) {
				audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, mute);
				streamMuted = mute;
			}
        }
        catch (Exception e) {
            HSMLog.e(e);
        }
	}
	
    ////////////////////////////////////////////////////////////////////////////
    /**
     * Stops speech recognition
     */
	public void stopListening() {
		keepListening = false;		
		// This does not stop the recognizer. The running session ends on its own and is just not
		// restarted. The system stream is always unmuted, even if the beep was on.
		audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
		streamMuted = false;
	}
	
}

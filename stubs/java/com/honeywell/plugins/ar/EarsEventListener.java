// Stand-in for the decoder SDK's speech listener (the SDK is a third party's and no registry serves it).
package com.honeywell.plugins.ar;

import java.util.ArrayList;

interface EarsEventListener {
	void onBeginningOfSpeech();

	void onEndOfSpeech();

	void onSpeachRecognition(ArrayList<String> results);
}

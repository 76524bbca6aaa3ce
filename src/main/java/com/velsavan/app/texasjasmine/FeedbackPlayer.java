/*
 * Plays a short feedback sound from a raw resource or a file descriptor, and can vibrate as well.
 * The MediaPlayer is prepared once during construction, and play rewinds it and starts it again.
 */
package com.velsavan.app.texasjasmine;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;

import java.io.FileDescriptor;

public class FeedbackPlayer {

    Context context;
    int rawResId;
	FileDescriptor fileDescriptor;
    MediaPlayer player=null;
	boolean soundEnabled=true;
	boolean vibrateEnabled=false;

	public FeedbackPlayer(Context context, FileDescriptor fileDescriptor){
		this.context=context;
		this.fileDescriptor=fileDescriptor;
		initPlayer();
	}

    public FeedbackPlayer(Context context, int raw) {
        this.context=context;
        this.rawResId=raw;
		this.fileDescriptor=null;
		initPlayer();
    }

	/**
	 * Builds the player once. If sound is disabled or any step fails, player stays null and
	 * play skips the sound.
	 */
	private void initPlayer() {
		// soundEnabled is read here only at construction, so enabling it later does not build a
		// player.
		if(!soundEnabled) {
			return;
		}

		if(player==null) {

			try {
				if (context instanceof Activity) {
					((Activity) context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
				}

				player = new MediaPlayer();

				player.setAudioStreamType(AudioManager.STREAM_MUSIC);

				if(fileDescriptor==null) {
					// Needs the offset and length because the raw resource is a slice of a larger
					// file. The descriptor is closed once the data source is set.
					AssetFileDescriptor afd = context.getResources().openRawResourceFd(rawResId);
					fileDescriptor = afd.getFileDescriptor();
					player.setDataSource(fileDescriptor, afd.getStartOffset(), afd.getLength());
					afd.close();
				}
				else {
					player.setDataSource(fileDescriptor);
				}

				player.setVolume(1, 1);
				player.prepare();
			} catch (Exception e) {
				Log.e("readr", "Failed to intialize feedback sound.", e);
				player = null;
			}
		}
	}

	public void play() {
		if(soundEnabled&&player!=null) {
			if(player.isPlaying()) {
				player.pause();
			}
			player.seekTo(0);
			player.start();
		}
		if(vibrateEnabled) {
			Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrates for 200 ms, independent of whether sound is enabled.
			vibrator.vibrate(200);
		}
	}
}

package ui;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs code on the main (UI) thread.
 */
public class UiThread {

	private static final Handler handler = new Handler(Looper.getMainLooper());

	/** Runs the task at once when called on the UI thread, otherwise posts it to the main looper. */
	public static void run(Runnable task) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			handler.post(task);
		}
	}
}

/*
 * Sorts taps into single or double clicks by counting them and reporting once a delay has passed.
 * Each tap increments the count and schedules a timer task. When the task fires, it switches to
 * the UI thread and calls onDoubleClick for two or more counted taps or onSingleClick for exactly
 * one, then resets the count to 0.
 */
package com.velsavan.app.texasjasmine;

import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import ui.UiThread;

public class DoubleClickListener implements View.OnClickListener {

	public interface ClickListener {
		
		public void onDoubleClick(View v);
		
		public void onSingleClick(View v);
	}
	
    private long delayMillis;

	private final Timer timer = new Timer();

	private boolean pending = false;

	// =====================================================

	private int clickCount;

    public DoubleClickListener(ClickListener listener) {
        // The default delay is 300 ms.
        this(listener, 300L);
        delayMillis = 300L;
    }

    public DoubleClickListener(ClickListener listener, long delay) {
        delayMillis = delay;
        this.listener = listener;
    }
	
	@Override
    public void onClick(final View view) {
		if(!pending) {
		    pending = true;
		    clickCount++;
		    timer.schedule(new TimerTask() {

			    private void notifyClick(View v) {
				    if(clickCount >= 2) {
					    listener.onDoubleClick(v);
				    }
				    if(clickCount == 1) {
					    listener.onSingleClick(v);
				    }
				    clickCount = 0;
			    }

			    @Override
			    public void run() {
				    UiThread.run(() -> notifyClick(view));
			    }
		    }, delayMillis);
            pending = false;
		}

	}

	// =====================================================

	private final ClickListener listener;
}

/*
 * Each construction immediately starts a new thread that runs runInBackground() and then posts
 * onBackgroundDone() to the given activity's UI thread. If runInBackground() throws, the exception
 * is logged and onBackgroundDone() is never called.
 */
package com.velsavan.app.texasjasmine;

import android.app.Activity;
import android.util.Log;

public abstract class BackgroundTask {
    public abstract void onBackgroundDone();

    public abstract void runInBackground();

    public BackgroundTask(final Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    System.currentTimeMillis();
                    BackgroundTask.this.runInBackground();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            System.currentTimeMillis();
                            BackgroundTask.this.onBackgroundDone();
                        }
                    });
                } catch (Exception ex) {
                    Log.e("ui", "Trouble", ex);
                }
            }
        }).start();
    }
}

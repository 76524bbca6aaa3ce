/*
 * Keeps the two sync jobs running inside a foreground service that has a single worker thread.
 * Each pass calls scanSync.syncNext and dbSync.maybeStartSync, then sleeps for the smaller of
 * their remaining delays, until onDestroy clears the running flag. Clients call connect, which
 * starts the service, binds to it and hands over the session and service name through applySurvey.
 * disconnect unbinds the client and stops the service. selectService reconfigures both jobs for
 * the chosen settings, and each change to that selection or to either paused state rebuilds the
 * ongoing notification through updateNotification, which also calls startForeground.
 */
package com.velsavan.app.texasjasmine;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * Foreground service with one background loop that drives the scan sync (scanSync), which sends
 * saved scans, and the database sync (dbSync), which fetches the offline database. Clients reach
 * it through LocalBinder or through the static connect and disconnect helpers.
 */
public class CRSync extends Service implements Runnable {

    /**
     * Implemented by the client that owns the binding. connect and disconnect read its context and
     * store the bound service and the ServiceConnection in it, so a later call can reuse or
     * release them.
     */
    public static interface SyncConnection {
        Context getContext();

        CRSync getService();

        void setService(CRSync parent);

        ServiceConnection getConnection();

        void setConnection(ServiceConnection connection);

    }

    /**
     * The session and settings currently applied. s is set to null when the selected settings have
     * auto sync off, and isActive and the notification test exactly that.
     */
    private UserSession a;
    private AppSettings s;

    /** @noinspection FieldCanBeLocal*/
    private boolean r, en;
    /**
     * The last notification built by updateNotification; onStartCommand reposts it with
     * startForeground.
     */
    private Notification nf;
    /**
     * The worker running run(). onStartCommand creates a new one only when there is none or the
     * previous one has ended.
     */
    private Thread th;
    private NotificationManager nm;

    /**
     * Returned by onBind. The ServiceConnection in connect casts it to LocalBinder to reach this
     * instance directly, which works only within the same process.
     */
    private final IBinder bd = new LocalBinder();

    public class LocalBinder extends Binder {
        CRSync getService() {
            return CRSync.this;
        }
    }

    private final SyncStatus scanSync = new SyncStatus();
    private final DatabaseChecker dbSync = new DatabaseChecker();

    /**
     * Null settings count as disabled, so callers can pass the result of findService straight in.
     */
    private static boolean isEnabled(AppSettings s) {
        return s != null && (s.hasAutoSync());
    }

    /**
     * True if at least one settings entry in the session has auto sync on; a null session gives
     * false.
     */
    private static boolean hasEnabled(UserSession a) {
        if(a != null) {
            for (AppSettings s : a.services.toArray(new AppSettings[0])) {
                if(isEnabled(s))
                    return true;
            }
        }
        return false;
    }

    /**
     * The afterDone text travels as an extra that CRSyncActivity reads in onCreate and, when it is
     * set, opens in a web view once no scans are pending.
     */
    public static void launch(Context c, String afterDone) {
        Intent intent = new Intent(c, CRSyncActivity.class);
        intent.putExtra(CRSyncActivity.SHOW_MESSAGE_ON_COMPLETE, afterDone);
        TorvoVia.trackEvent("View Opened - Auto Sync Control", null);
        c.startActivity(intent);
    }

    /**
     * Keeps the looked-up settings only if auto sync is on, then passes the result, null included,
     * to both jobs, so an unknown or disabled name reconfigures them with null. Returns whether
     * usable settings were selected.
     */
    private boolean selectService(String service) {
        this.s = (a == null) ? null : a.findService(service);
        if(!isEnabled(s)) s = null;//Hide non-active auto-sync services

        //Start the downloading/uploading threads:
        if(scanSync != null)
            scanSync.start(s, getApplicationContext());
        if(dbSync != null)
            dbSync.configure(s, getApplicationContext());

        // Refreshes the notification so it shows the new service name or the awaiting prompt.
        updateNotification();

        return s != null;
    }

    /**
     * The title is the awaiting text when nothing is selected, otherwise the auto-sync text,
     * replaced by an off variant when jobs are paused. For example, scan paused and db running
     * gives crsync_notif_sync_scan_off. The content is the service name after a leading space, or
     * the select-a-service prompt.
     */
    private void updateNotification() {
        boolean scanPaused = isScanSyncPaused();
        boolean dbPaused = isDbSyncPaused();
        int status = !isEnabled(s) ? R.string.crsync_awaiting_service : R.string.crsync_notif_auto_sync;
        String service = !isEnabled(s) ? getString(R.string.crsync_notif_select_a_service) : ("" + ' ' + s.name);

        // From API 33, posting notifications needs a runtime permission. It is requested through
        // the current main activity when one exists, and the notification is built whatever the
        // result.
        if(Build.VERSION.SDK_INT >= 33){
            MainActivities m = MainActivities.currentInstance;
            if(m != null){
                //noinspection unused
                boolean granted =
                        TorvoViaApp.requestPermission(Manifest.permission.POST_NOTIFICATIONS, m, true);
            }
        }

        if(isEnabled(s)){
            if(scanPaused && dbPaused) status = R.string.crsync_notif_sync_off;
            else if(scanPaused) status = R.string.crsync_notif_sync_scan_off;
            else if(dbPaused) status = R.string.crsync_notif_sync_db_off;
        }

        // FLAG_IMMUTABLE exists from API 23; below that, no flags are passed.
        final int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : 0;

        PendingIntent po = PendingIntent.getActivity(this, 0, new Intent(this, CRSyncActivity.class), flags);
        NotificationCompat.Builder builder;
        // From API 26 a notification must belong to a channel. Creating the channel again with the
        // same id on every rebuild does not reset its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this, "cr_autosync_notif_id");
            NotificationChannel chan = new NotificationChannel("cr_autosync_notif_id", getString(R.string.crsync_notif_auto_sync), NotificationManager.IMPORTANCE_NONE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            nm.createNotificationChannel(chan);
        } else {
            builder = new NotificationCompat.Builder(this, "");
        }
        nf = builder.setContentTitle(getText(status))
                .setContentText(service)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(Notification.PRIORITY_MIN)
                .setSmallIcon(R.drawable.icon_notif)
                .setContentIntent(po)
                .setOngoing(true)
                .setColor(getResources().getColor(R.color.darkgray))
                .build();

        // Records that startForeground has been called at least once; stopService checks this
        // before stopping.
        en = true;
        // Reposting under id 1 replaces the current notification; onDestroy cancels the same id.
        startForeground(1, nf);
    }

    /**
     * Unbinds first, then stops the service. If stopService reports that nothing was stopped, it
     * falls back to stopSelf on the stored instance. The client's stored service and connection
     * are cleared at the end.
     */
    public static void disconnect(SyncConnection s) {
        Context b = s.getContext();
        ServiceConnection oldMConnection = s.getConnection();
        if(oldMConnection != null) {
            b.unbindService(oldMConnection);
        }
        if(!b.stopService(new Intent(b, CRSync.class))) {
            Service service = s.getService();
            if(service != null) {
                service.stopSelf();
            }
        }
        s.setService(null);
        s.setConnection(null);
    }

    /**
     * If the named settings lack auto sync, this becomes a disconnect. An instance that is already
     * bound just receives the new session and name. Otherwise the service is started and bound,
     * and the session is applied once the binding arrives.
     */
    public static void connect(SyncConnection s, final UserSession a, final String service) {
        //Turn off service if not supported by service:
        if(!isEnabled(a.findService(service))) {
            disconnect(s);
            return;
        }

        final Context b = s.getContext();
        CRSync mService = s.getService();
        if(mService != null){
            mService.applySurvey(a, service);
            return;
        }

        Intent i = new Intent(b, CRSync.class);
        // From API 26 a start from the background must be a foreground start, which is why
        // onCreate reaches startForeground through updateNotification right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(b, i);
        } else {
            b.startService(i);
        }
        ServiceConnection nMConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder b) {
                LocalBinder binder = (CRSync.LocalBinder) b;
                s.setService(binder.getService());
                if(s.getService() != null)
                    s.getService().applySurvey(a, service);
            }

            public void onServiceDisconnected(ComponentName className) {
            }

        };
        // Flag 0 means binding does not create the service; it relies on the start above. The
        // connection is stored only when binding succeeded, so disconnect unbinds only real
        // bindings.
        if(b.bindService(i, nMConnection, 0))
            s.setConnection(nMConnection);
    }

    /** Called when connecting or reconnecting */
    private void applySurvey(UserSession a, String service) {
        // The session is stored before selecting, so that selectService looks up the name in the
        // new session. When no settings in it have auto sync on, the service stops itself and
        // clears the selection, so the notification shows the awaiting state.
        this.a = a;
        if(hasEnabled(a)) {
            selectService(service);
        } else {
            stopSelf();
            selectService(null);
        }
    }

    /**
     * True from the start of the worker loop until onDestroy clears it.
     */
    public boolean isRunning() {
        return r;
    }

    /** If autosync is turned on. */
    public boolean isActive() {
        return isEnabled(s);
    }

    /*Listener*/
    public void addDbSyncListener(DatabaseChecker.SyncListener l) {
        dbSync.addListener(l);
    }

    public boolean isDbSyncPaused() {
        return dbSync.isPaused();
    }

    /*Listener*/
    public void removeDbSyncListener(DatabaseChecker.SyncListener l) {
        dbSync.removeListener(l);
    }

    public void setDbSyncPaused(boolean on) {
        dbSync.setPaused(on);
        updateNotification();
    }

    /*Listener*/
    public void addScanSyncListener(SyncStatus.SyncListener l) {
        scanSync.addListener(l);
    }

    /** Next item in cycle */
    public int getNextScanIndex() {
        // Reads the field directly; setNextScanIndex is the writer that also refreshes the
        // notification.
        return scanSync.nextIndex;
    }

    @Override
    public IBinder onBind(Intent i) {
        return bd;
    }

    /**
     * nm must be set before updateNotification, which uses it to create the channel on API 26 and
     * up.
     */
    @Override
    public void onCreate() {
        this.nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        updateNotification();
    }

    /**
     * The loop sees the cleared flag only after its current sleep, which lasts up to the smaller
     * of the two waits. The thread then releases the scan sync and cancels any database transfer.
     */
    @Override
    public void onDestroy() {
        //Cancel thread (the check of r in the while loop)
        this.r = false;
        nm.cancel(1);
        Toast.makeText(this, R.string.crsync_syncing_stopped, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRebind(Intent i) {
    }

    /**
     * A repeated start command reuses a live worker, so only one loop runs at a time. START_STICKY
     * asks the system to recreate the service after it has been killed.
     */
    @Override
    public int onStartCommand(Intent showToast, int flags, int startId) {
        if (th == null || !th.isAlive()) {
            final Thread thread = new Thread(this, "CRSync");
            th = thread;
            thread.start();
        }

        startForeground(1, nf);

        return START_STICKY;
    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent i) {
        return true;
    }

    public long getPendingScanCount() {
        return scanSync.getPendingCount();
    }

    public boolean isScanSyncPaused() {
        return scanSync.isPaused();
    }

    /*Listener*/
    public void removeScanSyncListener(SyncStatus.SyncListener l) {
        scanSync.removeListener(l);
    }

    /**
     * Each pass does one step of each job, then sleeps for the smaller wait; for example, 30000
     * and 5000 ms gives a 5000 ms sleep. A zero or negative wait starts the next pass at once. An
     * interrupt is only logged, and the loop goes on.
     */
    @Override
    public void run() {
        r = true;
        while(r){
            try {
                scanSync.syncNext();

                dbSync.maybeStartSync();

                long td = scanSync.getRemainingDelay(),
                        tu = dbSync.getRemainingWait();
                long delay = Math.min(td, tu);
                if (delay > 0) {
                    Thread.sleep(delay);
                }
            } catch (InterruptedException e) {
                Log.e("readr", "CRSyncService sleep interrupted", e);
            }
        }
        scanSync.release();
        dbSync.cancelTransfer();
    }

    /**
     * The notification is rebuilt only when the scan sync's paused state flips.
     */
    public void setNextScanIndex(int ti) {
        // Takes a snapshot before the write so that a flip after the new index is set can be
        // detected.
        boolean pre = isScanSyncPaused();
        scanSync.nextIndex = ti;
        if(pre != isScanSyncPaused()){
            updateNotification();
        }
    }

    /**
     * If the service never went foreground, a notification is built first so that startForeground
     * has been called before stopping. Any exception is logged and reported, and false is
     * returned.
     */
    @Override
    public boolean stopService(Intent i) {
        try{
            if(!en){
                TorvoVia.trackEvent("CRSync.didNotStartForeground", null);
                updateNotification();
            }
            return super.stopService(i);
        } catch (Exception e){
            Log.e("readr", "CRSync.stopService", e);
            TorvoVia.trackException("CRSync.stopService", e);
        }
        return false;
    }

    /**
     * Rebuilds the notification so its title matches the new combination of paused states.
     */
    public void setScanSyncPaused(boolean on) {
        scanSync.setPaused(on);

        updateNotification();
    }
}

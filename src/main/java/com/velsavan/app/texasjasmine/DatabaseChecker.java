/*
 * Keeps a service's offline database in step with its server, throttling automatic runs and
 * running each transfer synchronously on the calling thread. startSync either posts the cached
 * version to the sync URL or fetches the file from dbUrl directly, and postToServer writes each
 * POST response to a temporary file and polls until Ion's callback or a 20-minute timeout fills
 * transferError and downloadedFile. A sync answer is parsed by SyncDownJson, whose callbacks feed
 * progress and values to settings.fileChecker. A download link in that answer leads to a second
 * transfer, whose file replaceDatabase moves into place. finishDownload closes each path, calling
 * listeners' onError on the main thread, with null when nothing failed.
 */
package com.velsavan.app.texasjasmine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/***
 * Downloads the database of a service from the server and moves it into place.
 *
 * When direct download is enabled, the server is first asked for the current version; its answer is parsed by
 * {@link SyncDownJson} and may point to the database file, which is then fetched in turn. Otherwise the database
 * is fetched straight from the sync URL.
 *
 * Registered listeners are notified of progress and of the final result on the main thread.
 */
public class DatabaseChecker implements ProgressCallback, FutureCallback<File>, SyncDownJson.SyncListener {

    /**
     * Both are set only by configure, and startSync and the transfer paths read settings without a
     * null check, so configure must come first.
     */
    private AppSettings settings = null;
    private Context context = null;
    private final HashSet<SyncListener> listeners = new HashSet<>();
    /**
     * Minimum gap in milliseconds between automatic syncs; configure replaces this 120000 (two
     * minutes) default with autoSyncDownDelayMs when that is positive.
     */
    private long timeoutMillis = 120000;
    /**
     * Transfer state shared between postToServer, the Ion callback onCompleted and the methods
     * that read the outcome; startSync clears the result fields before each run.
     */
    private Future<File> transferFuture;
    private Exception transferError;
    private File downloadedFile;
    private SyncDownJson downloader;
    private boolean paused = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Despite the names, these count parsed values against the server's totalChanges; lastPercent
     * limits progress posts to one per whole percent gained.
     */
    private int bytesTotal;
    private int bytesDone;
    private int lastPercent;

    /**
     * onError also signals completion: it arrives with a null error when the sync succeeded.
     */
    public interface SyncListener{
        void onProgressUpdate(long completed, long total);
        void onError(Exception error);
    }

    /**
     * Time of the last sync attempt in epoch milliseconds; zero lets the next maybeStartSync run
     * at once.
     */
    private long lastSyncTime;


    /**
     * Handles the answer to the version POST. The file is parsed with this object as listener, so
     * onDetails, onValue and onSyncFinished run during parse. A successful answer stores the new
     * version in settings and, if it names a download URL, runs the second transfer before the
     * response file is deleted.
     */
    private void onDownloadComplete(Exception error, File file){
        HashSet<SyncListener> listeners = this.listeners;
        if( error == null && file != null ){
            try{
                downloader = new SyncDownJson();

                downloader.parse(file, this);
                if( downloader.isSuccess() ){

                    String versionId = downloader.getVersionId();
                    String versionTimestamp = downloader.getVersionTimestamp();
                    if( versionId != null ) settings.dbMod = versionId;
                    if( versionTimestamp != null ) settings.modTime = versionTimestamp;
                    String downloadUrl = downloader.getDownloadUrl();
                    if( downloadUrl != null ){
                        LinkedHashMap<String,String> params = new LinkedHashMap<>();
                        params.put("current_version_id",versionId);
                        params.put("current_version_timestamp",versionTimestamp);
                        // The nested postAndProcess already notifies listeners through
                        // moveDatabase, so passing null here keeps them from getting a second
                        // result.
                        listeners = null; // clear out listeners to avoid premature callbacks
                        postAndProcess(downloadUrl, params);
                    }
                } else {
                    // An answer the parser marks unsuccessful is thrown so the catch below reports
                    // its message as the sync error.
                    throw new RuntimeException("" + downloader.getMessage());
                }
            } catch( Exception e ){
                error = e;
            }
        }

        finishDownload(error, file, listeners);
    }

    /**
     * Common end of every path: deletes the temporary file unless it was moved into place (callers
     * pass null then), and hands the listeners a copied array so they may add or remove themselves
     * while being called.
     */
    private void finishDownload(Exception error, File file, HashSet<SyncListener> listeners){
        if( file != null ) file.delete(); // trash file
        if( listeners != null ) {
            // execute callbacks in UI thread to keep things simpler
            SyncListener[] runnable = listeners.toArray(new SyncListener[0]);
            new Handler(Looper.getMainLooper()).post(() -> notifyFailure(runnable, error));
        }

        if( error != null ) Log.e("readr","Sync Down DB Error", error);
    }

    /**
     * forcedRefresh omits the cached version, which the server would otherwise use as the base for
     * its answer.
     */
    private void startDownload(boolean forcedRefresh){
        String versionId = null;
        String versionTimestamp = null;
        if( !forcedRefresh ) {
            versionId = settings.getCachedMod();
            versionTimestamp = settings.getCachedModTime();
        }
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        if (versionId != null) params.put("current_version_id", versionId);
        if (versionTimestamp != null) params.put("current_version_timestamp", versionTimestamp);
        params.put("download_type", "sqlite");

        // postToServer blocks until the transfer stops; onCompleted or the timeout has then filled
        // transferError and downloadedFile.
        postToServer(settings.autoSyncDownUrl, params);
        onDownloadComplete(transferError, downloadedFile);
    }

    /**
     * Fetches a file and installs it as the database; params may be null, and buildParams then
     * sends only the defaults from settings.
     */
    private void postAndProcess(String syncUrl, LinkedHashMap<String,String> params){
        postToServer(syncUrl, params);
        moveDatabase(transferError, downloadedFile );
    }

    /**
     * Version info from a parsed sync answer takes precedence; without one (the direct dbUrl path)
     * the stored dbMod and case setting are used and the timestamp stays null. On success file is
     * nulled so finishDownload keeps the installed file.
     */
    private void moveDatabase(Exception error, File file){
        if( error == null && file != null ){

            String versionId = settings.dbMod;
            String versionTimestamp = null;
            boolean caseSensitive = settings.isCaseSensitive();
            if( downloader != null ) {
                versionId = downloader.getVersionId();
                versionTimestamp = downloader.getVersionTimestamp();
                caseSensitive = downloader.isCaseSensitive();
            }

            if( settings.fileChecker.replaceDatabase(file, versionId, versionTimestamp, caseSensitive, context) ){
                file = null;
            } else {
                error = new Exception("Unable to move database to final destination.");
            }
        }

        finishDownload(error, file, this.listeners);
    }

    /**
     * Blocks the calling thread, polling every 300 ms, so it must not run on the main thread. The
     * 20-minute budget is both Ion's timeout and a count-down: each pass subtracts 300, so about
     * 4000 passes (1200000 / 300) end the wait even if Ion never finishes.
     */
    private void postToServer(final String syncUrl, LinkedHashMap<String, String> params) {

        int timeoutTimer = 20*60*1000; // 20 minutes
        String fileName = settings.dbFileName(context);
        Map<String, List<String>> requestParams = buildParams(params);
        File fileLoc = createTempFile(fileName);

        // Listeners get (-1, -1) as an indeterminate signal before any bytes arrive.
        new Handler(Looper.getMainLooper()).post(() -> notifyProgressIndeterminate());

        transferFuture = Ion.with(context).load("POST", syncUrl)
                .setTimeout(timeoutTimer)
                .progressHandler(this)
                .setBodyParameters(requestParams)
                .write(fileLoc);
        transferFuture.setCallback(this);

        // The loop also waits while a parser is open, since isTransferActive counts an open
        // SyncDownJson as active.
        while( isTransferActive() ){
            timeoutTimer -= 300;
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Log.e("readr", "CRSyncDown transfer sleep interrupted", e);
            }

            if( transferFuture != null && timeoutTimer <= 0 ){
                transferFuture.cancel(true);
                TorvoVia.trackEvent("CRSyncDown - Timeout Cancel", null);
                transferError = new java.util.concurrent.TimeoutException("Sync download timed out.");
                break;
            }
        }
        // isDone turns true just before the callback runs, so the outcome is read from the future.
        if( transferFuture != null && transferFuture.isDone() && transferError == null && downloadedFile == null ){
            try { downloadedFile = transferFuture.get(); } catch (Exception e) { transferError = e; }
        }
    }


    /**
     * Settings defaults come first and the given values overwrite keys of the same name; each
     * value is wrapped in a one-element list because Ion's body parameters take a list per key.
     */
    private Map<String, List<String>> buildParams(LinkedHashMap<String, String> modParams) {
        // first set the defaults
        LinkedHashMap<String, String> defParams = settings.buildParams(context);
        // now apply the mods
        if (modParams != null) defParams.putAll(modParams);

        Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();

        for (Map.Entry<String, String> entry : defParams.entrySet()) {
            LinkedList<String> newEntry = new LinkedList<String>();
            newEntry.add(entry.getValue());

            params.put(entry.getKey(), newEntry);
        }

        return params;
    }

    /**
     * Reads the flag written by savePausedState under a key built from the user id and service id,
     * so both key formats must stay identical. Without a session, prefs or settings the given
     * default comes back.
     */
    public static boolean readPausedState(AppSettings set, boolean defaultValue){
        if( TorvoVia.session != null && TorvoVia.session.prefs != null && set != null ) {
            String id = set.userSession.userId + "_u_" + set.id + "_sync_down_paused";
            defaultValue = TorvoVia.session.prefs.getBoolean(id, defaultValue);
        }

        return defaultValue;
    }

    /**
     * True when forced, or when the offline database is missing or differs from the version the
     * server last reported.
     */
    public static boolean isDownloadNeeded(AppSettings set, boolean force){
        return force || set.dbStatus(set.userSession.context) != 1;
    }

    /**
     * Uses an app-private directory; the millisecond suffix keeps a new temp file from taking the
     * name of one left by an earlier run.
     */
    private File createTempFile(String originalName) {
        File downloadDir = context.getDir("webloader", Context.MODE_PRIVATE);
        String fileName = originalName + "-tmp" + System.currentTimeMillis();
        return new File(downloadDir, fileName);
    }

    /**
     * Active while the Ion future is neither done nor cancelled, or while a SyncDownJson parser is
     * open; a null future counts as idle.
     */
    private boolean isTransferActive(){
        return (transferFuture != null && !transferFuture.isCancelled() && !transferFuture.isDone()) || downloader != null && downloader.isOpen();
    }

    /**
     * A run needs a context, settings with auto sync down, a ready service, and either a valid
     * sync URL or an already accessible database.
     */
    private boolean canStartSync(){
        return context != null && settings != null && settings.hasAutoSyncDown() && ServiceObserver.isServiceReady(settings, context) && (settings.isValidAutoSyncDownUrl() || ServiceObserver.isDatabaseAccessible(settings, context));
    }

    /**
     * Entry point for automatic syncs; it does nothing while paused, busy, or inside the wait from
     * getRemainingWait.
     */
    public void maybeStartSync(){
        if( !paused && settings != null && settings.hasAutoSync() && !isTransferActive() ){
            long waitMillis = getRemainingWait();
            if( waitMillis > 0 ) return;
            if( canStartSync() ){
                // With no database on the device (never downloaded, or deleted in the settings), the
                // stored version must not be sent, or the server would answer with a delta.
                startSync(!ServiceObserver.isDatabaseAccessible(settings, context));
            }
        }
        // Reached after a run or when a guard failed, so the wait restarts from now; startSync has
        // returned by then, so the gap counts from the end of the run.
        lastSyncTime = settings != null ? System.currentTimeMillis() : 0;
    }

    /**
     * Clears the previous run's outcome so postToServer and the readers of transferError and
     * downloadedFile see no stale values. A valid sync URL goes through the version POST;
     * otherwise the database file is fetched from dbUrl with no extra parameters.
     */
    void startSync(boolean forcedRefresh) {
        transferError = null;
        downloadedFile = null;
        downloader = null;
        if( settings.isValidAutoSyncDownUrl() ) {
            startDownload(forcedRefresh);
        } else {
            postAndProcess(settings.dbUrl, null);
        }
    }


    @Override
    public void onSyncFinished(boolean success){
        settings.fileChecker.onSyncFinished(success);
    }

    /**
     * Called by the parser once per value. Example: with totalChanges 400, the fourth value gives
     * 4 / 400 × 100 = 1, above lastPercent 0, so one progress post; values five to seven stay at 1
     * and post nothing. A total of zero makes the float quotient infinite, which casts to
     * Integer.MAX_VALUE, so only the first value posts.
     */
    @Override
    public void onValue(SyncDownJson.SyncValue syncValue) {
        bytesDone++;
        if( listeners.size() > 0 ) {
            int currentPercent = (int) ((float) bytesDone / bytesTotal * 100);
            if( currentPercent > lastPercent ){
                lastPercent = currentPercent;
                mainHandler.post(() -> reportProgress());
            }
        }
        settings.fileChecker.onValue(syncValue);
    }

    /**
     * Starts a new progress count from the parser's totalChanges, and listeners are first told
     * progress is indeterminate.
     */
    @Override
    public void onDetails(SyncDownJson.SyncDetails details){
        bytesTotal = details.totalChanges;
        bytesDone = 0;
        lastPercent = 0;
        if( listeners.size() > 0 ) {
            mainHandler.post(() -> notifyProgressStarted());
        }
        settings.fileChecker.onDetails(details);
    }

    private void reportProgress(){
        onProgress(bytesDone, bytesTotal);
    }

    private void notifyProgressStarted(){
        notifyProgressIndeterminate();
    }

    private void notifyProgressIndeterminate(){
        onProgress(-1,-1);
    }

    /**
     * Despite the name, it is also called on success, with a null error.
     */
    private static void notifyFailure( SyncListener[] runnable, Exception error ){
        for (SyncListener listener : runnable) {
            listener.onError(error);
        }
    }

    public void addListener(SyncListener listener){
        listeners.add(listener);
    }

    public void removeListener(SyncListener listener){
        listeners.remove(listener);
    }

    /**
     * Serves as Ion's progress hook and as the path for parse progress; the listeners are copied
     * first so one may remove itself while being called.
     */
    @Override
    public void onProgress(long completed, long total) {
        SyncListener[] runners = listeners.toArray(new SyncListener[0]);

        for( SyncListener r : runners ){
            r.onProgressUpdate(completed, total);
        }
    }

    public boolean isPaused(){
        return paused;
    }

    /**
     * Persists the flag per user and service. Pausing also stops a running transfer; unpausing
     * does not start one.
     */
    public void setPaused(boolean paused){
        this.paused = paused;

        savePausedState(paused);

        if( paused && isTransferActive() ) cancelTransfer();
    }

    private void savePausedState(boolean paused) {
        if( TorvoVia.session != null && TorvoVia.session.editor != null && settings != null ) {
            String id = settings.userSession.userId + "_u_" + settings.id + "_sync_down_paused";
            TorvoVia.session.editor.putBoolean(id, paused);
            TorvoVia.session.editor.commit();
        }
    }

    @Override
    public void onCompleted(Exception error, File file) {
        transferError = error;
        downloadedFile = file;
    }

    /**
     * Example: timeoutMillis 120000 and a last sync 30000 ms ago leave 90000 ms; after the full
     * gap, or with lastSyncTime 0, it returns 0.
     */
    public long getRemainingWait(){
        long elapsed = System.currentTimeMillis() - lastSyncTime;
        return elapsed < timeoutMillis ? timeoutMillis - elapsed : 0;
    }

    /**
     * Nulling the future makes isTransferActive treat the transfer as ended, which lets the
     * polling loop in postToServer exit; closing the parser does the same for its side.
     */
    public synchronized void cancelTransfer(){
        if( transferFuture != null ){
            transferFuture.cancel(true);
            transferFuture = null;
        }
        if( downloader != null ){
            downloader.close();
        }
    }

    /**
     * An active transfer is cancelled only when the settings go away or point at a different
     * dbUrl, compared ignoring case. New settings reset lastSyncTime so the next maybeStartSync
     * runs without waiting, and the pause flag is reloaded for them.
     */
    public synchronized void configure(AppSettings sets, Context cntext){
        if( isTransferActive() ){
            boolean changedUrl = sets == null || !settings.dbUrl.equalsIgnoreCase(sets.dbUrl);
            if( changedUrl ) cancelTransfer();
        }

        if( settings != sets ){
            lastSyncTime = 0;
        }

        context = cntext;
        paused = readPausedState(sets, false);
        settings = sets;
        timeoutMillis = settings != null && settings.autoSyncDownDelayMs > 0 ? settings.autoSyncDownDelayMs : 120000;
    }
}

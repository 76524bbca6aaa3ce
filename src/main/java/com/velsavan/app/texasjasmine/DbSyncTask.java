/*
 * Runs a background thread that, while scan simulation is on, keeps broadcasting made-up scan
 * values as if a scanner had read them. The values come from a per-source CSV file in app-private
 * storage. downloadSimulationFile fetches that file on its own thread, or deletes it when no http
 * URL is given. run reads the first column of each row, then loops every 1.25 seconds for as long
 * as isRunning holds. It stops when stopSimulation clears the flag, or when the current activity,
 * its active service, that service's scanSimulation setting or the scanner is gone.
 */
package com.velsavan.app.texasjasmine;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.Locale;

public class DbSyncTask extends Thread {
    private Context context;
    private ScanEngine2 scanner;
    /**
     * Set true by run and cleared by stopSimulation or by a failed isRunning check; no code path
     * sets it true again once the loop has started.
     */
    private boolean running;
    private String sourceName;
    private boolean sequential;

    public DbSyncTask(Context context, ScanEngine2 scanner, String sourceName) {
        super();
        // The application context is stored, so the thread keeps no reference to whichever
        // activity was passed in.
        this.context = context.getApplicationContext();
        this.scanner = scanner;
        this.sourceName = sourceName;
        running = false;
        sequential = false;
    }

    private static String getSimulationFileName(String sourceName) {
        // Source "front" gives "sim-mode-front.csv"; the download, the delete and the load all use
        // this one name, so they must agree on sourceName.
        return "sim-mode-" + sourceName + ".csv";
    }

    public static void downloadSimulationFile(Context context, String url, String sourceName) {
        final String fileName = getSimulationFileName(sourceName);
        if (url == null || !url.toLowerCase(Locale.ENGLISH).startsWith("http")) {
            context.deleteFile(fileName);
            return;
        }

        final Runnable r = new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    WebLoader.downloadToNamedFile(context, url, fileName);
                } catch (Exception e) {
                    Log.e("readr", "Trouble downloading Simulation File: " + url, e);
                }
            }
        };

        new Thread(r).start();
    }

    /**
     * Returns an empty list when sourceName is null or the file can't be opened; if reading fails
     * partway, the rows read so far are kept. Rows with no tokens are skipped, and only the first
     * column survives.
     */
    private static LinkedList<String> loadSimulationValues(Context context, String sourceName) {
        LinkedList<String> values = new LinkedList<>();
        if (sourceName != null) {
            String fileName = getSimulationFileName(sourceName);
            try {
                CsvReader reader = new CsvReader(new InputStreamReader(context.openFileInput(fileName)));
                String[] tokens;
                while ((tokens = reader.readNext()) != null) {
                    if (tokens.length > 0) {
                        values.add(tokens[0]);
                    }
                }
            } catch (Exception e) {
                Log.d("readr", "Troubling loading Simulation File: " + fileName);
            }
        }
        return values;
    }

    public boolean isRunning() {
        AppSettings state;
        // Rewrites the flag on every call, so one failed condition latches it off for good.
        running = running && MainActivities.currentInstance != null &&
                (state = MainActivities.currentInstance.activeService) != null &&
                state.scanSimulation && scanner != null;
        return running;
    }

    public void stopSimulation() {
        running = false;
    }

    @Override
    public void run() {
        // Returns at once if the flag is already set, for example when run() is called directly
        // while the loop is active.
        if (running) {
            return;
        }

        running = true;

        final LinkedList<String> simValues = loadSimulationValues(context, sourceName);
        // a leading "sequential" line selects ordered playback instead of random picks
        sequential = simValues.size() > 0 &&
                simValues.getFirst().trim().equalsIgnoreCase("sequential");
        if (sequential) {
            simValues.removeFirst();
        }

        final String[] scanValues = simValues.toArray(new String[simValues.size()]);
        // len is the last index: for 3 values len is 2 and pos below falls in 0..2; with no values
        // len is -1, pos is 0 but unused.
        final int len = scanValues.length - 1 + (int) 0;

        int count = 0;
        while (isRunning()) {
            try {
                // A scan being processed shows the scanner's progress dialog, so isDialogShowing covers it.
                if (scanner != null &&
                        !scanner.paused && !scanner.isDialogShowing()) {
                    String simValue;
                    if (sequential) {
                        // With values ["a","b","c"], counts 0..4 give a, b, c, a, b; with zero or
                        // one value it emits "value-0", "value-1", and so on.
                        simValue = scanValues.length > 1 ?
                                scanValues[count % scanValues.length] : "value-" + count;
                        ++count;
                    } else {
                        int pos = (int) (Math.random() * (len + 1));
                        // Random mode with an empty file sends the current time, formatted by
                        // formatDbTimestamp, as the scan value.
                        simValue = scanValues.length > 0 ?
                                scanValues[pos] : MainActivities.formatDbTimestamp(System.currentTimeMillis());
                    }

                    ScanActivity.broadcastScan(context, simValue, ScanEngine2.ScanSource.SIMULATION_SCAN, null);
                }
                // The sleep runs even when the broadcast was skipped. Exceptions, an interrupt
                // included, are only logged, and the loop continues while isRunning holds.
                Thread.sleep(1250);
            } catch (Exception e) {
                Log.e("readr", "Trouble in simulation mode.", e);
            }
        }
    }
}

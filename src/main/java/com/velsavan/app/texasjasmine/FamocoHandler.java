/*
 * Bridges a hardware barcode scanner to the app's scan broadcast, and only on hardware that passes
 * the manufacturer and model check. The constructor registers this object as the listener of a
 * BarcodeDevice.DeviceManager. The device then drives the flow through callbacks: attachment opens
 * it, readiness resets it and starts scanning, and each barcode is beeped, decoded as UTF-8 and
 * handed to onScan. The host calls pause and resume to close and reopen the device, and startScan
 * to trigger a single read.
 */
package com.velsavan.app.texasjasmine;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;

public class FamocoHandler implements BarcodeDevice.DeviceListener {

    private Context context;
    private ToneGenerator beep;
    boolean beepEnabled;
    private BarcodeDevice.DeviceManager device;

    /**
     * The hardware check runs before the device manager or tone generator is created, so a failed
     * check throws with nothing allocated; callers can test isFamocoDevice first.
     */
    FamocoHandler(Context context) {
        this.context = context;
        if (!isFamocoDevice()) {
            throw new RuntimeException(
                    "Cannot instantiate FamocoHandler on non-Famoco device.");
        }
        device = new BarcodeDevice.DeviceManager(this.context, this);
        // 100 is the top of ToneGenerator's 0 to 100 volume range, so the beep plays at full
        // volume on the music stream.
        beep = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
        beepEnabled = true;
    }

    private static boolean isFamocoModel() {
        String model = android.os.Build.MODEL;
        // The null check comes first so a missing model cannot throw; e.g. "FX915" passes, while
        // "FX9" or "FX9150" fails on length.
        return model != null && model.length() == 5
                && model.substring(0, 3).equalsIgnoreCase("FX9");
    }

    static boolean isFamocoDevice() {
        String model = android.os.Build.MODEL;
        String brand = android.os.Build.BRAND;
        String product = android.os.Build.PRODUCT;
        String manufacturer = android.os.Build.MANUFACTURER;
        Log.d("readrfamoco", "MODEL " + model + ", BRAND " + brand
                + ", PROD " + product + ", MANUFACTURER " + manufacturer);
        // Both checks must pass: the manufacturer comparison ignores case, and so does the model
        // prefix; the log above records all four build values for diagnosing a mismatch.
        return "FAMOCO".equalsIgnoreCase(manufacturer) && isFamocoModel();
    }

    @Override
    public void onBarcodeData(byte[] data) {
        // The beep plays before decoding, so it also sounds for empty or undecodable data.
        if (beepEnabled) {
            beep.startTone(44, 150);
        }
        String barcode = null;
        if (data != null) {
            try {
                barcode = new String(data, "UTF-8");
                Log.d("readrfamoco", "Barcode content = " + barcode);
            } catch (UnsupportedEncodingException e) {
                Log.e("readrfamoco", "Fail to convert data to a String");
            }
        }
        // Null data or a failed decode shows a toast, but onScan still runs with a null barcode,
        // so receivers of the broadcast get the null too.
        if (barcode == null) {
            Log.e("readrfamoco", "Barcode detected but no content");
            Toast.makeText(context, R.string.global_invalid_barcode,
                    Toast.LENGTH_LONG).show();
        }
        onScan(barcode);
    }

    @Override
    public void onDeviceReady() {
        Log.d("readrfamoco", "onDeviceReady");
        Log.d("readrfamoco",
                "FW Version = " + device.getFirmwareVersion() + "\nUDID = "
                        + TorvoVia.getUdid(context));

        // The device is reset each time it reports ready, so scanning always starts from that
        // reset state.
        device.reset();
        device.startScan();
    }

    @Override
    public void onDeviceDetached() {
        Log.d("readrfamoco", "onDeviceDetached");
        // Scanning stops before the reset. pause likewise stops before close.
        device.stopScan();
        device.reset();
    }

    @Override
    public void onDeviceConnectionFail(String msg) {
        Log.d("readrfamoco", "onDeviceConnectionFail");
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDeviceAttached() {
        Log.d("readrfamoco", "onDeviceAttached");
        // Attachment only opens the device; scanning is started in onDeviceReady, not here.
        device.open();
    }

    void pause() {
        Log.d("readrfamoco", "F.onPause");
        device.stopScan();
        device.close();
    }

    void resume() {
        Log.d("readrfamoco", "F.onResume");
        // Resume only reopens the device and does not start scanning itself.
        device.open();
    }

    void onScan(String barcode) {
        // Every hardware read is tagged with the CAMERA_SCAN source and an empty map of extra
        // parameters.
        ScanActivity.broadcastScan(
                context,
                barcode,
                ScanEngine2.ScanSource.CAMERA_SCAN,
                new LinkedHashMap<String, String>());
    }

    void startScan() {
        device.triggerScan();
    }

}

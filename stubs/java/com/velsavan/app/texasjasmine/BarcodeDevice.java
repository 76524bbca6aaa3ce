package com.velsavan.app.texasjasmine;

import android.content.Context;

/**
 * Stand-in for the Famoco barcode SDK (the built-in scanner of Famoco FX9xx devices), which is
 * not served by any registry. It only lets FamocoHandler compile and run: there is no such device
 * here, so open() reports a failed connection and no barcode is ever delivered.
 */
public class BarcodeDevice {

    public interface DeviceListener {
        void onBarcodeData(byte[] data);
        void onDeviceReady();
        void onDeviceDetached();
        void onDeviceConnectionFail(String msg);
        void onDeviceAttached();
    }

    public static class DeviceManager {
        private final DeviceListener listener;

        public DeviceManager(Context context, DeviceListener listener) {
            this.listener = listener;
        }

        public void open() {
            listener.onDeviceConnectionFail("No Famoco barcode device on this machine.");
        }

        public void close() {
        }

        public void reset() {
        }

        public void startScan() {
        }

        public void stopScan() {
        }

        public void triggerScan() {
        }

        public String getFirmwareVersion() {
            return "none";
        }
    }
}

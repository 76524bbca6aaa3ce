/*
 * Adds a callback receiving decoded barcodes to the panoramic decode listener.
 */
package com.torvovia.libs.scanengine;

import com.honeywell.plugins.decode.PanoramicDecodeResultListener;

interface PanoramicResultsListener extends PanoramicDecodeResultListener {
    void onResults(DecodedBarcode[] barcodes);
}

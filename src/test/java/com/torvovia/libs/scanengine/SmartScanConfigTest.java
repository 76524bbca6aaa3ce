/*
 * Tests SmartScanConfig group matching: which barcodes must be present, in what order, and which
 * results are sent to the user.
 */
package com.torvovia.libs.scanengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmartScanConfigTest {

    private static DecodedBarcode barcode(String data, String symbology) {
        // Only data and symbology are set; the other fields are null or 0.
        return new DecodedBarcode(data, null, symbology, null, null, null, 0);
    }

    @Test
    public void matchingGroupRewritesAndGluesTheBarcodesSentToTheUser() throws Exception {
        SmartScanConfig config = SmartScanConfig.fromJson(new JSONArray("[{\"match_barcodes\":["
                + "{\"symbology\":\"QR_CODE\",\"pattern\":\"^ID-(\\\\d+)$\",\"replacement\":\"$1\",\"sendToUser\":true},"
                + "{\"symbology\":\"CODE_128\",\"sendToUser\":true},"
                + "{\"symbology\":\"EAN_13\"}],\"result_glue\":\"|\"}]"));

        DecodedBarcode ean = barcode("4006381333931", "EAN_13");
        // Without match_order, the three rules match the barcodes in any order.
        assertTrue(config.match(new DecodedBarcode[]{barcode("XYZ", "CODE_128"), ean, barcode("ID-42", "QR_CODE")}));
        assertEquals(1, config.results.length);
        // Only sendToUser rules contribute, in rule order: the QR rule's replacement gives 42,
        // then comes XYZ, and the glue joins them; the EAN-13 barcode is matched but not sent.
        assertEquals("42|XYZ", config.results[0].getData());
        assertEquals(Symbology2.SESYM_CONCAT_SCAN, config.results[0].getSymbology());

        // The EAN-13 rule is not optional, so without that barcode the group fails.
        assertFalse(config.match(new DecodedBarcode[]{barcode("XYZ", "CODE_128"), barcode("ID-42", "QR_CODE")}));
    }

    @Test
    public void orderedGroupChecksPositionsAndLetsOptionalRulesPassPastTheEnd() throws Exception {
        SmartScanConfig config = SmartScanConfig.fromJson(new JSONArray("[{\"match_order\":true,\"match_barcodes\":["
                + "{\"symbology\":\"CODE_39\",\"sendToUser\":true},{\"symbology\":\"QR_CODE\",\"sendToUser\":true,\"optional\":true}]}]"));

        // With match_order, the CODE_39 rule must match the first barcode, so a QR code in first
        // place fails.
        assertFalse(config.match(new DecodedBarcode[]{barcode("B", "QR_CODE"), barcode("A", "CODE_39")}));
        // The optional QR rule has no barcode left to check and still passes.
        assertTrue(config.match(new DecodedBarcode[]{barcode("A", "CODE_39")}));
        assertEquals("A", config.results[0].getData());
    }
}

/*
 * Tests how DecodeController passes Symbology2 choices to the decoder, and how decoder results map
 * back to Symbology2.
 */
package com.torvovia.libs.scanengine;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.Symbology;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SymbologyMappingTest {

    @Test
    public void chosenSymbologiesAreTheOnlyOnesEnabledInTheDecoder() {
        Application app = RuntimeEnvironment.getApplication();
        DecodeController.getInstance(app).setSymbologies(new Symbology2[]{Symbology2.SESYM_EAN_13, Symbology2.SESYM_QR_CODE, Symbology2.SESYM_AZTEC});

        DecodeManager decoder = DecodeManager.getInstance(app);
        // Each chosen symbology reads back a nonzero decoder property, with the values this test
        // expects.
        assertEquals(1, decoder.GetProperty(Symbology.EAN13));
        assertEquals(15, decoder.GetProperty(Symbology.QR));
        assertEquals(3, decoder.GetProperty(Symbology.AZTEC));
        // A symbology that was not chosen reads 0.
        assertEquals(0, decoder.GetProperty(Symbology.CODE128));
    }

    @Test
    public void decodedCodeIdsMapBackToSymbologies() {
        assertEquals(Symbology2.SESYM_EAN_13, decoded('d', 'A', "EAN-13").getSymbology());
        assertEquals(Symbology2.SESYM_UPC_E1, decoded('E', 'X', "UPC-E").getSymbology());
        // This line and the next share code id '~', so the AIM letter decides: Q maps to QR, while
        // Z has no mapping and the decoder's own name is kept.
        assertEquals(Symbology2.SESYM_QR_CODE, decoded('~', 'Q', "qr_code").getSymbology());
        assertEquals("MYSTERY", decoded('~', 'Z', "MYSTERY").getSymbologyName());
    }

    private static DecodedBarcode decoded(char codeId, char aimLetter, String symbology) {
        // The code id goes in slot 4 and the AIM letter in slot 5; the other slots stay 0.
        long[] ids = {0, 0, 0, 0, codeId, aimLetter, 0};
        return new DecodedBarcode(new HSMDecodeResult("1".getBytes(), "1", 1, symbology, 0, null, ids), null);
    }
}

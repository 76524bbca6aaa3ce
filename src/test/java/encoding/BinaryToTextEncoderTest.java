/*
 * Checks that BinaryToTextEncoder encodes a chosen slice of a byte array so that the JDK's Base64
 * decoder gets exactly that slice back, that the MIME variant breaks long output into 76-character
 * lines, and that empty input gives empty text.
 */
package encoding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.Base64Variants;

import java.util.Base64;
import java.util.Random;

import org.junit.Test;

public class BinaryToTextEncoderTest {

    @Test
    public void encodesLongInputAcrossChunksWithLineBreaks() {
        byte[] data = new byte[2000];
        // The fixed seed makes the random bytes the same on every run.
        new Random(7).nextBytes(data);

        String text = new BinaryToTextEncoder().encode(Base64Variants.MIME_NO_LINEFEEDS, data, 100, 1001);

        byte[] expected = new byte[1001];
        System.arraycopy(data, 100, expected, 0, expected.length);
        assertArrayEquals(expected, Base64.getDecoder().decode(text));

        BinaryToTextEncoder lined = new BinaryToTextEncoder();
        // 2000 bytes make about 2668 Base64 characters, far more than one 76-character line.
        String[] lines = lined.encode(Base64Variants.MIME, data, 0, data.length).split("\n");
        assertTrue(lines.length > 1);
        assertEquals(76, lines[0].length());
        assertArrayEquals(data, Base64.getDecoder().decode(String.join("", lines)));
    }

    @Test
    public void emptyInputGivesEmptyText() {
        assertEquals("", new BinaryToTextEncoder().encode(Base64Variants.MIME, new byte[0], 0, 0));
    }
}

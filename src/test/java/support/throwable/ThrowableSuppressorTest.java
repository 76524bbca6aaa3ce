/*
 * Checks that ThrowableSuppressor attaches the second throwable as the first suppressed one of the
 * first, and that a null first argument throws NullPointerException.
 */
package support.throwable;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ThrowableSuppressorTest {

    @Test
    public void addsSuppressedAndRefusesNull() {
        Exception cause = new Exception("cause");
        Exception other = new IllegalStateException("other");

        new ThrowableSuppressor().addSuppressed(cause, other);
        assertSame(other, cause.getSuppressed()[0]);

        try {
            new ThrowableSuppressor().addSuppressed(null, other);
            // Reached only if the null call threw nothing.
            fail();
        } catch (NullPointerException expected) {
            // Kotlin's parameter check
        }
    }
}

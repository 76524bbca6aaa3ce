/*
 * Turns a byte range into Base64 text: encode gets a chunk source from the factory, and drain
 * pulls chars from it through one reused 500-char array until the source is done.
 */
package encoding;

import com.fasterxml.jackson.core.Base64Variant;

public class BinaryToTextEncoder {

    protected final char[] buffer = new char[500];
    protected final EncoderFactory factory = new EncoderFactory();

    protected String drain(ChunkSource source) {
        int length = source.read(buffer, 0, buffer.length);

        if(source.isDone()) {
            return new String(this.buffer, 0, length);
        } else {
            // Only reached when the first 500 chars did not finish the input; the loop needs every
            // read to make progress or it never ends.
            StringBuffer stringBuffer = new StringBuffer(this.buffer.length << 1);

            stringBuffer.append(this.buffer, 0, length);

            do {
                length = source.read(this.buffer, 0, this.buffer.length);
                stringBuffer.append(this.buffer, 0, length);
            } while(!source.isDone());

            return stringBuffer.toString();
        }
    }

    public String encode(Base64Variant codec, byte[] data, int offset, int length) {
        final ChunkSource source = this.factory.createEncoder(codec, data, offset, length);

        return this.drain(source);
    }
}

/*
 * Builds Base64 chunk sources over a byte range. ChunkEncoder keeps its read position between read
 * calls, so each call continues where the last one stopped, and isDone turns true once that
 * position reaches the exclusive end.
 */
package encoding;

import com.fasterxml.jackson.core.Base64Variant;

public final class EncoderFactory {
    public ChunkEncoder createEncoder(Base64Variant codec, byte[] data, int start, int length) {
        // Turns the length into an exclusive end index: start 2 and length 7 give end 9.
        return new ChunkEncoder(codec, data, start, length + start);
    }

    static final class ChunkEncoder extends ChunkSource {

        final Base64Variant encoder;
        final byte[] input;
        int position;
        final int end;
        int linesLeft;

        protected ChunkEncoder(Base64Variant encoder, byte[] data, int position, int end) {
            super();
            this.encoder = encoder;
            this.input = data;
            this.position = position;
            this.end = end;
            // Counts the 4-char groups left on the current line; a max line length of 76 gives 19
            // groups before a newline.
            this.linesLeft = (encoder.getMaxLineLength() >> 2);
        }

        @Override
        public int read(char[] buffer, int offset, int maxLength) {
            // last position from which a full 3-byte group can still be read
            int i = end - 3;
            // Each pass writes 4 chars plus a possible newline, so a group starts only while at
            // least 5 slots remain before maxLength.
            int j = maxLength - 5;

            while (position <= i) {
                if (offset > j) {
                    // buffer is full: stop
                    return offset;
                }

                // read 24-bit batch
                int data = (input[position++] << 8);
                data |= (input[position++]) & 0xFF;
                data <<= 8;
                data |= (input[position++]) & 0xFF;

                offset = encoder.encodeBase64Chunk(data, buffer, offset);

                // line break needed?
                if(--linesLeft <= 0) {
                    buffer[offset++] = '\n';
                    linesLeft = (encoder.getMaxLineLength() >> 2);
                }
            }

            // Bytes left after the full groups, 0 to 2: with 7 input bytes, two groups leave one
            // byte. If there is no room, that byte waits for the next call because isDone stays
            // false.
            i = (end - position);

            if((i > 0) && (offset <= j)) {
                int data = input[position++] << 16;

                if(i == 2) {
                    data |= ((input[position++]) & 0xff) << 8;
                }

                offset = encoder.encodeBase64Partial(data, i, buffer, offset);
            }

            return offset;
        }

        @Override
        public boolean isDone() {
            return this.position >= this.end;
        }
    }
}

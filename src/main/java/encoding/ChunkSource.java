/*
 * Pull-style char source, filled into a caller's array until isDone.
 */
package encoding;

public abstract class ChunkSource {
    protected ChunkSource() {
    }

    public abstract int read(char[] buffer, int offset, int maxLength);

    public abstract boolean isDone();
}

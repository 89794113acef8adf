/*
 * Reads a named class-path resource of a known size into a byte array, then serves bytes from it
 * through the pos cursor, which rewind resets.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceReader {

    public byte[] data;
    public int pos;

    public ResourceReader(String name, int size) {
        try {
            DataInputStream input = new DataInputStream(StarAc.game.getClass().getResourceAsStream(name));
            pos = 0;
            data = new byte[size];
            try {
                // readFully fills exactly size bytes; the stream is closed either way.
                input.readFully(data);
            } finally {
                input.close();
            }
        } catch (IOException ignored) {}
    }

    public final byte readByte() throws IOException {
        return data[pos++];
    }

    public final int readBytes(byte[] buf, int offset, int count) throws IOException {
        for (int i = 0; i < count; i++) {
            buf[offset + i] = data[pos++];
        }
        return count;
    }

    /**
     * Moves the cursor by n without reading.
     */
    public final int skip(int n) throws IOException {
        pos += n;
        return n;
    }

    public final void rewind() throws IOException {
        pos = 0;
    }
}

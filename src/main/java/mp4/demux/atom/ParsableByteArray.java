/*
 * Reads big-endian integers from a byte array at a position that every read or skip moves forward;
 * reads past the end throw ArrayIndexOutOfBoundsException.
 */
package mp4.demux.atom;

/**
 * Big-endian reader over a byte array (an atom, header included).
 */
public class ParsableByteArray {

    public byte[] data;
    public int position;

    public ParsableByteArray(int size) {
        data = new byte[size];
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int bytesLeft() {
        return data.length - position;
    }

    public void skipBytes(int count) {
        position += count;
    }

    public int readUnsignedByte() {
        return data[position++] & 0xff;
    }

    public int readInt() {
        return readUnsignedByte() << 24 | readUnsignedByte() << 16 | readUnsignedByte() << 8 | readUnsignedByte();
    }

    public long readUnsignedInt() {
        // The mask widens the value without sign extension, so values above 2^31-1 stay positive.
        return readInt() & 0xffffffffL;
    }

    public long readLong() {
        // Joins two unsigned halves, high half first.
        return readUnsignedInt() << 32 | readUnsignedInt();
    }
}

package mp4.demux.atom;

/**
 * Reads bits, most significant first, from the first {@code limit} bytes of an array. Reads past
 * the limit give zero bits, and {@link #bitsLeft()} then goes negative.
 */
public class BitReader {

    public byte[] data;
    public int limit;
    public int bytePosition;
    public int bitOffset;

    public BitReader(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
    }

    public int bitsLeft() {
        return (limit - bytePosition) * 8 - bitOffset;
    }

    public int readBit() {
        int bit = bytePosition < limit ? (data[bytePosition] >> (7 - bitOffset)) & 1 : 0;
        skipBits(1);
        return bit;
    }

    public boolean readBoolean() {
        return readBit() == 1;
    }

    public int readBits(int n) {
        int value = 0;
        for (int i = 0; i < n; i++) {
            value = value << 1 | readBit();
        }
        return value;
    }

    public void skipBits(int n) {
        bitOffset += n;
        bytePosition += bitOffset / 8;
        bitOffset %= 8;
    }

    public int readUnsignedExpGolombCodedInt() {
        int leadingZeros = 0;
        while (readBit() == 0) {
            if (bitsLeft() < 0) {
                return 0; // ran past the end
            }
            leadingZeros++;
        }
        return (int) ((1L << leadingZeros) - 1 + (readBits(leadingZeros) & 0xffffffffL));
    }

    public int readSignedExpGolombCodedInt() {
        long k = readUnsignedExpGolombCodedInt() & 0xffffffffL;
        return (int) ((k & 1) == 1 ? (k + 1) / 2 : -(k / 2));
    }
}

/*
 * Checks Resampler converting 16-bit little-endian stereo PCM from 44100 to 48000 Hz when it is
 * fed in 4096-byte chunks. The output length must match one second at the new rate, and a sine
 * must keep its pitch, measured by counting zero crossings. It also covers an output buffer too
 * small for a call's result, where the rest must arrive in later calls, and the refusal of zero
 * rates or channels.
 */
package audio.resample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class ResamplerTest {

    /**
     * Four bytes per frame: two 16-bit channels, each holding the same sample of an
     * amplitude-10000 sine.
     */
    private static byte[] stereoSine(int rate, int hz, int frames) {
        ByteBuffer pcm = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            short s = (short) (10000 * Math.sin(2 * Math.PI * hz * i / rate));
            pcm.putShort(s).putShort(s);
        }
        return pcm.array();
    }

    /**
     * Stepping four bytes reads only the left channel of each frame; a sign change between
     * neighbours counts once, with zero taken as positive.
     */
    private static int zeroCrossings(byte[] pcm) {
        ByteBuffer b = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        int n = 0;
        short last = b.getShort(0);
        for (int i = 4; i + 1 < pcm.length; i += 4) {
            short s = b.getShort(i);
            if ((last < 0) != (s < 0)) n++;
            last = s;
        }
        return n;
    }

    @Test
    public void oneSecondOfStereoAt44100Becomes48000AtTheSamePitch() {
        Resampler resampler = new Resampler(44100, 48000, 2, 4096);
        byte[] in = stereoSine(44100, 1000, 44100);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The 176400 input bytes go in 4096-byte chunks; the flag is true only on the last,
        // 272-byte chunk.
        for (int pos = 0; pos < in.length; pos += 4096) {
            int size = Math.min(4096, in.length - pos);
            ByteBuffer outBuf = ByteBuffer.allocate(resampler.estimateOutputSize(size));
            int n = resampler.process(ByteBuffer.wrap(in, pos, size), outBuf, size, pos + size >= in.length);
            out.write(outBuf.array(), 0, n);
        }
        byte[] result = out.toByteArray();
        // One second at 48000 frames of 4 bytes is 192000 bytes, allowed to differ by 64 frames.
        assertEquals(192000, result.length, 4 * 64);
        // 1 kHz crosses zero 2000 times a second at either rate
        assertEquals(2000, zeroCrossings(result), 4);
    }

    @Test
    public void aSmallOutBufIsFilledOnlyToItsCapacityAndTheRestComesLater() {
        Resampler resampler = new Resampler(44100, 48000, 2, 4096);
        byte[] in = stereoSine(44100, 440, 2048);
        resampler.process(ByteBuffer.wrap(in, 0, 4096), ByteBuffer.allocate(8192), 4096, false);
        ByteBuffer small = ByteBuffer.allocate(1024);
        int n = resampler.process(ByteBuffer.wrap(in, 4096, 4096), small, 4096, false);
        assertTrue(n > 0 && n <= 1024);

        // what does not fit waits for later calls, and no input is lost meanwhile
        resampler = new Resampler(44100, 48000, 2, 4096);
        in = stereoSine(44100, 1000, 44100);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int pos = 0; pos < in.length; pos += 4096) {
            small.clear();
            n = resampler.process(ByteBuffer.wrap(in, pos, Math.min(4096, in.length - pos)), small, Math.min(4096, in.length - pos), false);
            out.write(small.array(), 0, n);
        }
        // A final call with no input and the end flag set drains what the 1024-byte buffer could
        // not take.
        ByteBuffer rest = ByteBuffer.allocate(1 << 20);
        out.write(rest.array(), 0, resampler.process(ByteBuffer.allocate(0), rest, 0, true));
        assertEquals(192000, out.size(), 4 * 64);
        assertEquals(2000, zeroCrossings(out.toByteArray()), 4);
    }

    @Test
    public void ratesAndChannelsBelowOneAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> new Resampler(0, 48000, 2, 4096));
        assertThrows(IllegalArgumentException.class, () -> new Resampler(44100, 48000, 0, 4096));
    }
}

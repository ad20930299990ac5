/*
 * Converts interleaved 16-bit little-endian PCM from one sample rate to another by linear
 * interpolation, streaming across calls. The public process unpacks the byte buffers into short
 * arrays. The private process de-interleaves each channel into its ResampleChannel history,
 * interpolates at a fixed-point read position and interleaves the results back. Buffered input,
 * read phase and output that did not fit all persist per channel, so calls must follow stream
 * order. The call with finish set pads with silence so the tail can be read.
 */
package audio.resample;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

public class Resampler {
    public int channels;
    public ResampleChannel[] channelStates;

    /**
     * Scratch arrays reused across calls; inputSamples is reallocated only when it is too small.
     */
    public short[] inputSamples;
    public short[] outputSamples;


    /**
     * bufferSize is in bytes: dividing by 2 bytes per sample and by the channel count gives frames
     * per block, so 8192 bytes of stereo gives blockSize 2048, and zero or less falls back to
     * 4096. From 44100 to 48000 Hz the ratio is about 1.0884, which makes outCapacity (int)(2048 *
     * 1.0884 + 2) = 2231.
     */
    public Resampler(int inputRate, int outputRate, int channels, int bufferSize) {
        this.inputSamples = null;
        this.outputSamples = null;
        if (inputRate < 1 || outputRate < 1 || channels < 1) {
            throw new IllegalArgumentException("inSampleRate <= 0 || outSampleRate <= 0 || inChannels <= 0");
        }
        this.channels = channels;
        this.channelStates = new ResampleChannel[channels];
        for (int i = 0; i < this.channels; i++) {
            this.channelStates[i] = new ResampleChannel();
            this.channelStates[i].ratio = ((double) outputRate) / ((double) inputRate);
            this.channelStates[i].halfWidth = 10;
            // history begins with halfWidth frames of silence before the read position, so the
            // first outputs have left context and bufferFill starts past them.
            this.channelStates[i].inputOffset = this.channelStates[i].halfWidth;
            this.channelStates[i].bufferFill = this.channelStates[i].halfWidth;
            this.channelStates[i].phase = new int[1];
            this.channelStates[i].phase[0] = this.channelStates[i].inputOffset << 15;
            this.channelStates[i].blockSize = bufferSize > 0 ? bufferSize / 2 / channels : 4096;
            this.channelStates[i].outCapacity = ((int) (this.channelStates[i].blockSize
                    * this.channelStates[i].ratio + 2.0));
            this.channelStates[i].history = new short[(this.channelStates[i].blockSize
                    + this.channelStates[i].halfWidth)];
            this.channelStates[i].outBuffer = new short[this.channelStates[i].outCapacity];
            Arrays.fill(this.channelStates[i].history, (short) 0);
        }
    }

    /**
     * inSize is in bytes and the return value is in output bytes. outBuf is overwritten from
     * position 0 with its limit set to the bytes written, and output beyond its capacity stays
     * pending for the next call.
     */
    public int process(ByteBuffer inBuf, ByteBuffer outBuf, int inSize, boolean finish) {
        if (inBuf == null || outBuf == null) {
            throw new IllegalArgumentException("inBuf == null || outBuf == null");
        } else if (inBuf.remaining() < inSize) {
            throw new IllegalArgumentException("inBuf.remaining() < inBufSize");
        } else if (outBuf.isReadOnly()) {
            throw new IllegalArgumentException("outBuf is read only");
        } else {
            ((Buffer) inBuf).limit(inBuf.position() + inSize);
            ShortBuffer shortBuffer = inBuf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            if (inputSamples == null || inputSamples.length < inSize / 2) {
                inputSamples = new short[(inSize / 2)];
            }
            shortBuffer.get(inputSamples, 0, inSize / 2);
            if (outputSamples == null || outputSamples.length != outBuf.capacity() / 2) {
                outputSamples = new short[(outBuf.capacity() / 2)];
            }
            int samplesWritten = this.process(inputSamples, outputSamples, inSize / 2, finish);
            ((Buffer) outBuf).clear();
            outBuf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(outputSamples, 0, samplesWritten);
            ((Buffer) outBuf).limit(samplesWritten * 2);
            return samplesWritten * 2;
        }
    }

    /**
     * Works in frames per channel: sample i of channel ch sits at i * channels + ch in both
     * arrays. Returns the samples written over all channels, or -1 when there are no channel
     * states.
     */
    private int process(short[] inBuf, short[] outBuf, int inSize, boolean finish) {
        int outputCount = -1;
        if (this.channelStates == null) {
            return outputCount;
        }
        outputCount = 0;

        inSize /= this.channels;
        int outSize = outBuf.length / this.channels;
        for (int ch = 0; ch < this.channels; ch++) {
            ResampleChannel channel = this.channelStates[ch];
            int toWrite;
            int channelWritten = 0;
            channel.inputPos = 0;
            do {
                if (channel.pendingOut > 0 && channelWritten < outSize) {
                    // output left over from the previous call is drained first
                    toWrite = Math.min(outSize - channelWritten, channel.pendingOut);

                    for (int i = 0; i < toWrite; i++) {
                        outBuf[((channelWritten + i) * this.channels) + ch] = channel.outBuffer[i];
                    }

                    channelWritten += toWrite;

                    System.arraycopy(channel.outBuffer, toWrite, channel.outBuffer, 0, channel.pendingOut - toWrite);
                    channel.pendingOut -= toWrite;
                } else {
                    int toCopy = channel.blockSize - channel.bufferFill;
                    if (toCopy >= inSize - channel.inputPos) {
                        toCopy = inSize - channel.inputPos;
                    }

                    for (int i = 0; i < toCopy; i++) {
                        channel.history[channel.bufferFill + i] = inBuf[((channel.inputPos + i) * this.channels) + ch];
                    }

                    channel.inputPos += toCopy;
                    channel.bufferFill += toCopy;

                    if (finish && channel.inputPos == inSize) {
                        toCopy = channel.bufferFill - channel.halfWidth;
                        // pad with silence so the last samples can be interpolated
                        for (int i = 0; i < channel.halfWidth; i++) {
                            channel.history[channel.bufferFill + i] = 0;
                        }
                    } else {
                        // Otherwise the last halfWidth frames are held back as right-hand
                        // neighbours for a later call; if nothing is left to read, the break keeps
                        // the buffered input for next time.
                        toCopy = channel.bufferFill - channel.halfWidth * 2;
                    }
                    if (toCopy <= 0) {
                        break;
                    }
                    // New output goes after any still pending, so input is never left unread.
                    toWrite = channel.pendingOut;
                    if (channel.outBuffer.length < toWrite + channel.outCapacity) {
                        channel.outBuffer = Arrays.copyOf(channel.outBuffer, toWrite + channel.outCapacity);
                    }

                    short[] history = channel.history;
                    short[] outBuffer = channel.outBuffer;
                    double ratio = channel.ratio;
                    // read position in history, fixed point with 15 fractional bits
                    int[] phase = channel.phase;
                    // One input-frame step per output sample, rounded: ratio 2 gives 16384, which
                    // is half a frame, so each input frame yields two outputs.
                    int increment = (int) ((1.0d / ratio) * 32768.0d + 0.5d);
                    int phaseEnd = (toCopy * 32768) + phase[0];

                    int index;
                    int sample;
                    // linear interpolation between neighbouring input samples
                    while (phase[0] < phaseEnd) {
                        int intPart = phase[0] >> 15;
                        index = phase[0] & 32767;
                        // The weights sum to 32768 and adding 16384 rounds to nearest: neighbours
                        // 100 and 200 at fraction 8192 give (100 * 24576 + 200 * 8192 + 16384) >>
                        // 15 = 125.
                        sample = ((history[intPart] * (32768 - index)) + (history[intPart + 1] * index) + 16384) >> 15;
                        if (sample > Short.MAX_VALUE) {
                            sample = Short.MIN_VALUE;
                        }
                        outBuffer[toWrite] = (short) sample;
                        phase[0] = phase[0] + increment;
                        toWrite++;
                    }

                    // Taking the toCopy consumed frames out of phase and adding them to
                    // inputOffset keeps the fraction; whole frames that the last step overshot are
                    // moved the same way, leaving phase's integer part at halfWidth.
                    phase[0] = phase[0] - (toCopy << 15);
                    channel.inputOffset += toCopy;
                    index = (phase[0] >> 15) - channel.halfWidth;
                    if (index > 0) {
                        phase[0] = phase[0] - (index << 15);
                        channel.inputOffset += index;
                    }

                    // Slide history left so the halfWidth frames before inputOffset land at index
                    // 0 as left context for the next pass; bufferFill becomes the number of frames
                    // kept.
                    toCopy = channel.bufferFill - (channel.inputOffset - channel.halfWidth);
                    System.arraycopy(channel.history, channel.inputOffset - channel.halfWidth, channel.history, 0, toCopy);
                    channel.bufferFill = toCopy;

                    channel.inputOffset = channel.halfWidth;
                    channel.pendingOut = toWrite;
                }
                if (channel.pendingOut > 0 && (toWrite = outSize - channelWritten) > 0) {
                    toWrite = Math.min(toWrite, channel.pendingOut);

                    for (int i = 0; i < toWrite; i++) {
                        outBuf[((channelWritten + i) * this.channels) + ch] = channel.outBuffer[i];
                    }

                    channelWritten += toWrite;

                    System.arraycopy(channel.outBuffer, toWrite, channel.outBuffer, 0, channel.pendingOut - toWrite);
                    channel.pendingOut -= toWrite;
                }
            } while (channel.pendingOut <= 0 || channel.inputPos < inSize);
            outputCount += channelWritten;
        }

        return outputCount;
    }

    /**
     * Rounds inSize times the first channel's ratio up to a multiple of channels * 2 with the
     * mask, then adds four such units: for stereo, 1000 at ratio 1.0884 gives 1088, which is
     * already a multiple of 4, plus 16 gives 1104.
     */
    public int estimateOutputSize(int inSize) {
        if (this.channelStates == null) {
            return -1;
        }
        double rate = this.channelStates[0].ratio;

        int alignOut = this.channels * 2;
        int toOut = (int) (inSize * rate);

        return ((toOut + (alignOut - 1)) & ~(alignOut - 1)) + (alignOut * 4);
    }

    private class ResampleChannel {
        public int blockSize;
        public double ratio;
        public short[] outBuffer;
        public int outCapacity;
        public int pendingOut;
        public short[] history;
        public int bufferFill;
        public int halfWidth;
        public int inputOffset;
        public int[] phase;
        public int inputPos;

    }
}

package avc.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.Test;

public class AvcSpsParserTest {

    private static SeqParameterSet parse(String hex) {
        return AvcSpsParser.parseSps(ByteBuffer.wrap(HexFormat.of().parseHex(hex)));
    }

    private static String ue(int v) {
        String b = Integer.toBinaryString(v + 1);
        return "0".repeat(b.length() - 1) + b;
    }

    /** An SPS NAL (start code, header 0x67) from bits; the rest after the given bits is a stop bit. */
    private static SeqParameterSet parseBits(String bits) {
        bits = bits.replace(" ", "") + "1";
        bits += "0".repeat((8 - bits.length() % 8) % 8);
        return parse("0000000167" + new BigInteger("1" + bits, 2).toString(16).substring(1));
    }

    /** High 4:2:0 or 4:4:4 header up to and with seq_scaling_matrix_present_flag = 1. */
    private static String highHeader(int profile, int chroma) {
        return String.format("%8s", Integer.toBinaryString(profile)).replace(' ', '0') + "00000000 00011110"
                + ue(0) + ue(chroma) + (chroma == 3 ? "0" : "") + ue(0) + ue(0) + "0 1";
    }

    /** 4 x 4 macroblocks, frame only, no cropping, no VUI. */
    private static final String REST = ue(0) + ue(2) + ue(1) + "0" + ue(3) + ue(3) + "1 1 0 0";

    /** The SPS of src/test/resources/mp4/av.mp4 (ffmpeg, libx264); values as ffmpeg's trace_headers shows. */
    @Test
    public void parsesTheSpsOfAnFfmpegFile() {
        SeqParameterSet sps = parse("000000016764000aac72044426ffc0014001da808080a0000003002000"
                + "0003028c040186800c354d6700f1225846");
        assertEquals(100, sps.profileIdc);
        assertEquals(10, sps.levelIdc);
        assertEquals(1, sps.chromaFormatIdc);
        assertEquals(8, sps.bitDepthLuma);
        assertEquals(0, sps.picOrderCntType);
        assertEquals(7, sps.log2MaxPocLsb);
        assertEquals(16, sps.maxNumRefFrames);
        assertEquals(4, sps.picWidthInMbs);
        assertEquals(4, sps.picHeightInMbs);
        SeqParameterSet.VuiParameters vui = sps.vui;
        assertEquals(5, vui.sarInfo.width);
        assertEquals(7, vui.sarInfo.height);
        assertEquals(1, vui.colourPrimaries);
        assertEquals(1, vui.matrixCoefficients);
        assertEquals(1, vui.numUnitsInTick);
        assertEquals(20, vui.timeScale);
        assertTrue(vui.nalHrdPresent);
        assertEquals(780, vui.bitRateValue[0]);
        assertEquals(3124, vui.cpbSizeValue[0]);
        assertEquals(20, vui.initialCpbRemovalDelayLength);
        assertEquals(2, vui.maxNumReorderFrames);
    }

    /** 62x46 from ffmpeg with a tick rate that leaves no emulation-prevention byte: the last byte counts. */
    @Test
    public void readsCroppingAndTheLastByteOfAnSpsWithoutEscapes() {
        SeqParameterSet sps = parse("000000016764000aacd9447eab01101010101010101020f1225960");
        assertEquals(3, sps.picHeightInMbs);
        assertEquals(2, sps.cropRight);
        assertEquals(2, sps.cropBottom);
        assertTrue(sps.vui.bitstreamRestrictionPresent);
        assertEquals(2, sps.vui.maxNumReorderFrames);
    }

    @Test
    public void refusesWhatIsNotAnSps() {
        assertNull(parse("0000000168e8438392c8b0")); // a PPS
        assertNull(parse("0000016764000aacd94426c0")); // 3-byte start code
    }

    /** First delta -8 makes nextScale 0: "use the default list". */
    @Test
    public void aScalingListSignallingDefaultGetsTheDefaultList() {
        String lists = "1" + ue(16) /* se(-8) */ + "0000000";
        SeqParameterSet sps = parseBits(highHeader(100, 1) + lists + REST);
        assertArrayEquals(AvcSpsParser.default4x4ScalingLists[0], sps.scalingList4x4[0]);
        assertArrayEquals(AvcSpsParser.default4x4ScalingLists[0], sps.scalingList4x4[2]);
        assertArrayEquals(AvcSpsParser.default4x4ScalingLists[1], sps.scalingList4x4[3]);
        assertEquals(4, sps.picWidthInMbs);
    }

    /** 4:4:4: absent Cb/Cr 8x8 lists fall back to the list before them (Y, then Cb). */
    @Test
    public void fourFourFourScalingListsFallBackToThePreviousList() {
        String flat16 = "1" + ue(15) /* se(8) */ + "1".repeat(63);
        String lists = "000000" + flat16 + "0" + "0000";
        SeqParameterSet sps = parseBits(highHeader(244, 3) + lists + REST);
        byte[] sixteens = new byte[64];
        Arrays.fill(sixteens, (byte) 16);
        assertArrayEquals(sixteens, sps.scalingList8x8[0]);
        assertArrayEquals(sixteens, sps.scalingList8x8[2]);
        assertArrayEquals(AvcSpsParser.defaultInter8x8Scaling, sps.scalingList8x8[3]);
        assertArrayEquals(AvcSpsParser.defaultInter8x8Scaling, sps.scalingList8x8[5]);
        assertEquals(4, sps.picWidthInMbs);
    }
}

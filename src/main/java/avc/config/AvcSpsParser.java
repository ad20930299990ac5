/*
 * Parses an H.264 sequence parameter set NAL unit from a ByteBuffer into a SeqParameterSet.
 * parseSps checks the start code and NAL type, copies the payload and strips emulation-prevention
 * bytes, then reads fields in bitstream order through one BitReader. parseScalingList and
 * parseHrdParameters continue reading from that same reader, so each must be called exactly at its
 * place in the sequence. Scaling lists that are absent fall back to the static default tables or
 * to the list parsed just before them. Some invalid values end parsing early with a
 * SeqParameterSet that holds only profile and level.
 */
package avc.config;

import mp4.demux.atom.BitReader;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Every member is static, so the class keeps no state between calls.
 */
public class AvcSpsParser {

    /**
     * Two 16-entry fallback tables: index 0 serves the first three 4x4 lists and index 1 the last
     * three. They are copied as-is, without the zigzag mapping, so they are stored in the same
     * order as the parsed lists.
     */
    public static final byte[][] default4x4ScalingLists = new byte[][]{
            new byte[]{6, 13, 20, 28, 13, 20, 28, 32, 20, 28, 32, 37, 28, 32, 37, 42},
            new byte[]{10, 14, 20, 24, 14, 20, 24, 27, 20, 24, 27, 30, 24, 27, 30, 34},
    };

    public static final byte[] defaultIntra8x8Scaling = new byte[]{
            6, 10, 13, 16, 18, 23, 25, 27,
            10, 11, 16, 18, 23, 25, 27, 29,
            13, 16, 18, 23, 25, 27, 29, 31,
            16, 18, 23, 25, 27, 29, 31, 33,
            18, 23, 25, 27, 29, 31, 33, 36,
            23, 25, 27, 29, 31, 33, 36, 38,
            25, 27, 29, 31, 33, 36, 38, 40,
            27, 29, 31, 33, 36, 38, 40, 42
    };

    public static final byte[] defaultInter8x8Scaling = new byte[]{
            9, 13, 15, 17, 19, 21, 22, 24,
            13, 13, 17, 19, 21, 22, 24, 25,
            15, 17, 19, 21, 22, 24, 25, 27,
            17, 19, 21, 22, 24, 25, 27, 28,
            19, 21, 22, 24, 25, 27, 28, 30,
            21, 22, 24, 25, 27, 28, 30, 32,
            22, 24, 25, 27, 28, 30, 32, 33,
            24, 25, 27, 28, 30, 32, 33, 35
    };

    /**
     * Pairs the two 8x8 tables so that index 0 serves 8x8 lists 0 to 2 and index 1 serves lists 3
     * to 5.
     */
    public static final byte[][] defaultScalingLists = new byte[][]{
            defaultIntra8x8Scaling,
            defaultInter8x8Scaling,
    };

    /**
     * Maps scan index i to the array position that parseScalingList writes,
     * scalingList[zigzag[i]]. For example, the third parsed value (i = 2) goes to position 8.
     */
    public static final byte[] zigzag8x8 = new byte[]{
            0, 1, 8, 16, 9, 2, 3, 10,
            17, 24, 32, 25, 18, 11, 4, 5,
            12, 19, 26, 33, 40, 48, 41, 34,
            27, 20, 13, 6, 7, 14, 21, 28,
            35, 42, 49, 56, 57, 50, 43, 36,
            29, 22, 15, 23, 30, 37, 44, 51,
            58, 59, 52, 45, 38, 31, 39, 46,
            53, 60, 61, 54, 47, 55, 62, 63,
    };

    /**
     * Same role for 16-entry lists: i = 2 lands at position 4.
     */
    public static final byte[] zigzag4x4 = new byte[]{
            0, 1, 4, 8,
            5, 2, 3, 6,
            9, 12, 13, 10,
            7, 11, 14, 15,
    };

    /**
     * Fills scalingList with size entries and returns 0, or returns -1 when a delta falls outside
     * -128..127; only the entries before that point have then been written. With the presence flag
     * off, the list is copied from inferredScalingList. Otherwise each value is the previous one
     * plus a signed Exp-Golomb delta, kept to 8 bits. Once a value of 0 appears, no more deltas
     * are read and the last nonzero value repeats for the remaining positions.
     */
    public static int parseScalingList(BitReader bitReader, byte[] scalingList, final int size,
                                       final byte[] jvtDefaultScalingList, final byte[] inferredScalingList) {

        boolean scalingPresentFlag = bitReader.readBoolean();

        if (!scalingPresentFlag) {
            System.arraycopy(inferredScalingList, 0, scalingList, 0, size);
        } else {
            // Any size other than 16 uses the 8x8 scan, so size must be 16 or 64 for the indexes
            // to stay in range.
            final byte[] zigzag = size == 16 ? zigzag4x4 : zigzag8x8;

            // Both start at 8, so the first delta is applied to 8.
            int nextScalingFactor = 8;
            int lastScalingFactor = 8;

            for (int i = 0; i < size; i++) {
                if (nextScalingFactor != 0) {
                    int delta = bitReader.readSignedExpGolombCodedInt();
                    if (delta < -128 || delta > 127)
                        return -1;
                    // Last 8 with delta -3 gives 5; last 250 with delta 10 gives 260 & 0xff = 4.
                    nextScalingFactor = ((lastScalingFactor + delta) & 0xff);
                }


                // A first value of 0, e.g. delta -8 from the starting 8, copies the whole
                // jvtDefaultScalingList and stops reading.
                if (i == 0 && nextScalingFactor == 0) {
                    System.arraycopy(jvtDefaultScalingList, 0, scalingList, 0, size);
                    return 0;
                }

                if (nextScalingFactor != 0) {
                    lastScalingFactor = nextScalingFactor;
                }
                lastScalingFactor = (byte) lastScalingFactor;
                scalingList[zigzag[i]] = (byte) lastScalingFactor;
            }


        }
        return 0;
    }

    /**
     * Reads one HRD block into vuiParams and returns 0, or returns -1 without touching vuiParams
     * when the CPB count exceeds 32. It is called once for the NAL block and once for the VCL
     * block; when both are present, the second call replaces the arrays and lengths from the
     * first. cpbCount is stored last.
     */
    public static int parseHrdParameters(BitReader bitReader, SeqParameterSet.VuiParameters vuiParams) {
        // The coded value is the count minus one, so 0 means one CPB.
        int cpbCount = bitReader.readUnsignedExpGolombCodedInt() + 1;

        if (cpbCount > 32)
            return -1;

        vuiParams.bitRateScale = bitReader.readBits(4);
        vuiParams.cpbSizeScale = bitReader.readBits(4);

        if (cpbCount > 0) {
            vuiParams.bitRateValue = new int[cpbCount];
            vuiParams.cpbSizeValue = new int[cpbCount];
            vuiParams.cbrFlag = new boolean[cpbCount];
            for (int i = 0; i < cpbCount; i++) {
                vuiParams.bitRateValue[i] = bitReader.readUnsignedExpGolombCodedInt();
                vuiParams.cpbSizeValue[i] = bitReader.readUnsignedExpGolombCodedInt();
                vuiParams.cbrFlag[i] = bitReader.readBoolean();
            }
        }

        // Each 5-bit length is stored plus one, giving 1..32; timeOffsetLength is kept as read,
        // giving 0..31.
        vuiParams.initialCpbRemovalDelayLength = bitReader.readBits(5) + 1;
        vuiParams.cpbRemovalDelayLength = bitReader.readBits(5) + 1;
        vuiParams.dpbOutputDelayLength = bitReader.readBits(5) + 1;
        vuiParams.timeOffsetLength = bitReader.readBits(5);
        vuiParams.cpbCount = cpbCount;

        return 0;
    }

    /**
     * Returns null unless the buffer begins with a four-byte start code followed by a NAL header
     * of type 7. The checks use absolute get calls, and the payload copy restores the position
     * with mark/reset, so the caller's position is unchanged, though any mark the caller had set
     * is replaced. Returns the full result on success, or partialSps for an unsupported POC type,
     * an out-of-range POC cycle count or a rejected HRD block.
     */
    public static SeqParameterSet parseSps(ByteBuffer nalUnitBuffer) {

        boolean isSPS = false;

        if ((nalUnitBuffer.get(0) & 0xff) == 0 && (nalUnitBuffer.get(1) & 0xff) == 0 &&
                (nalUnitBuffer.get(2) & 0xff) == 0 && (nalUnitBuffer.get(3) & 0xff) == 1) {

            // The low five bits of the byte after the start code are the NAL unit type.
            byte nalType = (byte) (nalUnitBuffer.get(4) & 0x1F);

            if (nalType == 7) {
                isSPS = true;
            }
        }

        if (!isSPS)
            return null;

        ((Buffer) nalUnitBuffer).mark();
        ((Buffer) nalUnitBuffer).position(5);

        // Copies everything from index 5, past the start code and the one-byte NAL header, up to
        // the limit.
        byte[] bytes = new byte[nalUnitBuffer.remaining()];
        nalUnitBuffer.get(bytes);
        ((Buffer) nalUnitBuffer).reset();

        // Map /x00/x00/x03/y => /x00/x00/y
        // which means remove /x03 after two consecutive /x00  (in three-zero-sequence)

        int p, j, end_size;

        /* Replace EP (emulation_prevention_three_byte) */
        for (j = p = 0; p < bytes.length; ) {
            // Works in place: j never runs ahead of p, so no byte that is still to be scanned is
            // overwritten. For example, 00 00 03 01 becomes 00 00 01, and j ends one lower than p.
            if (p + 2 < bytes.length &&
                    bytes[p] == 0x00 && bytes[p + 1] == 0x00 && bytes[p + 2] == 0x03) {
                bytes[j++] = bytes[p++];
                bytes[j++] = bytes[p++];
                p++; // loss of /x03
            } else {
                bytes[j++] = bytes[p++];
            }
        }

        // Bytes from end_size onward are leftovers; passing end_size to BitReader keeps them from
        // being read.
        end_size = j;


        BitReader bitReader = new BitReader(bytes, end_size);

        // seq_parameter_set_rbsp
        // ----------------------
        // |  seq_parameter_set_data
        // |   -------------------
        // |   |  profile_idc/levelIdc
        // |   |  seq_parameter_set_id
        // |   |  fidelity_range_infoe
        // |   |  log2_max_frame_num
        // |   |  pic_order_cnt_type
        // |   |  poc 0 or 1
        // |   |  max_num_ref_frames
        // |   |  pic_width_in_map_units_minus1
        // |   |  pic height
        // |  rbsp_trailing_bits


        SeqParameterSet partialSps = new SeqParameterSet();
        // partialSps gets only profile and level and is what parseSps returns when a later check
        // fails; sps collects every field.
        SeqParameterSet sps = new SeqParameterSet();

        sps.profileIdc = bitReader.readBits(8);
        partialSps.profileIdc = sps.profileIdc;

        // Six flag bits are packed with the first bit read in bit 0 and the sixth in bit 5.
        sps.constraintFlags |= (bitReader.readBit() << 0);

        sps.constraintFlags |= (bitReader.readBit() << 1);
        sps.constraintFlags |= (bitReader.readBit() << 2);
        sps.constraintFlags |= (bitReader.readBit() << 3);

        sps.constraintFlags |= (bitReader.readBit() << 4);
        sps.constraintFlags |= (bitReader.readBit() << 5);

        // Skipping the last two bits puts levelIdc at bit 16 of the payload (8 profile bits + 6 +
        // 2).
        bitReader.skipBits(2);

        sps.levelIdc = bitReader.readBits(8);
        partialSps.levelIdc = sps.levelIdc;

        sps.seqParameterSetId = bitReader.readUnsignedExpGolombCodedInt();


        // Only for these profile values are chroma format, bit depths and scaling matrices read
        // from the stream; the else branch fills the same fields with defaults.
        if (sps.profileIdc == 100 || sps.profileIdc == 110 ||
                sps.profileIdc == 122 || sps.profileIdc == 244 ||
                sps.profileIdc == 44 || sps.profileIdc == 83 ||
                sps.profileIdc == 86 || sps.profileIdc == 118 ||
                sps.profileIdc == 128 || sps.profileIdc == 138 ||
                sps.profileIdc == 144) {
            sps.chromaFormatIdc = bitReader.readUnsignedExpGolombCodedInt();

            // separateColourPlane is read only for chroma format 3; otherwise it keeps its initial
            // value.
            if (sps.chromaFormatIdc == 3) {
                sps.separateColourPlane = bitReader.readBit();

            }

            // Coded as depth minus 8, so a coded 0 means 8 bits.
            sps.bitDepthLuma = bitReader.readUnsignedExpGolombCodedInt() + 8;
            sps.bitDepthChroma = bitReader.readUnsignedExpGolombCodedInt() + 8;
            sps.qpprimeYZeroBypass = bitReader.readBit();

            boolean seqScalingMatrixPresentFlag = bitReader.readBoolean();
            if (seqScalingMatrixPresentFlag) {
                // These are the fallbacks for the first list of each group (4x4 lists 0 and 3, 8x8
                // lists 0 and 3). Every other list falls back to the list parsed just before it in
                // its group, so the calls must stay in this order.
                byte[][] inferredScalingLists = new byte[4][];
                inferredScalingLists[0] = default4x4ScalingLists[0];
                inferredScalingLists[1] = default4x4ScalingLists[1];
                inferredScalingLists[2] = defaultScalingLists[0];
                inferredScalingLists[3] = defaultScalingLists[1];


                int seq_scaling_lists_present_flag = 0;

                // Each result is ORed in; -1 has every bit set, so one failing list makes the
                // total -1, while all successes leave 0. The sps.scalingList4x4 and scalingList8x8
                // entries must already be arrays of at least 16 and 64 bytes.
                seq_scaling_lists_present_flag |= parseScalingList(bitReader, sps.scalingList4x4[0], 16, default4x4ScalingLists[0], inferredScalingLists[0]);
                seq_scaling_lists_present_flag |= parseScalingList(bitReader, sps.scalingList4x4[1], 16, default4x4ScalingLists[0], sps.scalingList4x4[0]);
                seq_scaling_lists_present_flag |= parseScalingList(bitReader, sps.scalingList4x4[2], 16, default4x4ScalingLists[0], sps.scalingList4x4[1]);

                seq_scaling_lists_present_flag |= parseScalingList(bitReader, sps.scalingList4x4[3], 16, default4x4ScalingLists[1], inferredScalingLists[1]);
                seq_scaling_lists_present_flag |= parseScalingList(bitReader, sps.scalingList4x4[4], 16, default4x4ScalingLists[1], sps.scalingList4x4[3]);
                seq_scaling_lists_present_flag |= parseScalingList(bitReader, sps.scalingList4x4[5], 16, default4x4ScalingLists[1], sps.scalingList4x4[4]);

                seq_scaling_lists_present_flag |= parseScalingList(bitReader, sps.scalingList8x8[0], 64, defaultScalingLists[0], inferredScalingLists[2]);

                seq_scaling_lists_present_flag |= parseScalingList(bitReader, sps.scalingList8x8[3], 64, defaultScalingLists[1], inferredScalingLists[3]);

                // The other four 8x8 lists exist only for chroma format 3. They are read
                // interleaved as 1, 4, 2, 5, each inheriting from the earlier list of its kind.
                if (sps.chromaFormatIdc == 3) {
                    seq_scaling_lists_present_flag |= parseScalingList(bitReader, sps.scalingList8x8[1], 64, defaultScalingLists[0], sps.scalingList8x8[0]);
                    seq_scaling_lists_present_flag |= parseScalingList(bitReader, sps.scalingList8x8[4], 64, defaultScalingLists[1], sps.scalingList8x8[3]);

                    seq_scaling_lists_present_flag |= parseScalingList(bitReader, sps.scalingList8x8[2], 64, defaultScalingLists[0], sps.scalingList8x8[1]);
                    seq_scaling_lists_present_flag |= parseScalingList(bitReader, sps.scalingList8x8[5], 64, defaultScalingLists[1], sps.scalingList8x8[4]);
                }

                // Turns the all-success total 0 into 1, so the matrix counts as present only when
                // no list failed; a total of -1 makes it false.
                if (seq_scaling_lists_present_flag == 0) {
                    seq_scaling_lists_present_flag = 1;
                }
                seqScalingMatrixPresentFlag = seq_scaling_lists_present_flag == 1;
            }

            sps.seqScalingMatrixPresent = seqScalingMatrixPresentFlag;


        } else {
            // Profiles outside the list get chroma format 1 (4:2:0, as isChroma420 below treats
            // it), 8-bit depths and no scaling matrix.
            sps.chromaFormatIdc = 1;
            sps.bitDepthLuma = 8;
            sps.bitDepthChroma = 8;
            sps.seqScalingMatrixPresent = false;
        }

        // Stored plus 4: a coded 0 gives 4 bits, i.e. frame numbers up to 16.
        sps.log2MaxFrameNum = bitReader.readUnsignedExpGolombCodedInt() + 4;
        sps.picOrderCntType = bitReader.readUnsignedExpGolombCodedInt();

        // POC type 0 reads only the LSB length, type 1 reads the offset cycle, type 2 reads
        // nothing, and any other type returns partialSps.
        if (sps.picOrderCntType == 0) {
            sps.log2MaxPocLsb = bitReader.readUnsignedExpGolombCodedInt() + 4;
        } else if (sps.picOrderCntType == 1) {
            sps.deltaPicOrderAlwaysZero = bitReader.readBit();
            sps.offsetForNonRefPic = bitReader.readSignedExpGolombCodedInt();
            sps.offsetForTopToBottomField = bitReader.readSignedExpGolombCodedInt();
            sps.numRefFramesInPocCycle = bitReader.readUnsignedExpGolombCodedInt();
            // num_ref_frames_in_pic_order_cnt_cycle shall be in the range of 0 to 255
            if (sps.numRefFramesInPocCycle < 0 || sps.numRefFramesInPocCycle > 255) {
                return partialSps;
            }
            // Each offset is narrowed to short when stored.
            sps.offsetForRefFrame = new short[sps.numRefFramesInPocCycle];

            for (int index = 0; index < sps.numRefFramesInPocCycle; index++)
                sps.offsetForRefFrame[index] = (short) bitReader.readSignedExpGolombCodedInt();
        } else if (sps.picOrderCntType != 2) {
            return partialSps;
        }

        sps.maxNumRefFrames = bitReader.readUnsignedExpGolombCodedInt();
        sps.gapsInFrameNumAllowed = bitReader.readBit();
        sps.picWidthInMbs = bitReader.readUnsignedExpGolombCodedInt() + 1;

        int picHeightInMapUnits = bitReader.readUnsignedExpGolombCodedInt() + 1;
        sps.frameMbsOnly = bitReader.readBit();
        // With frameMbsOnly 0, each map unit covers two macroblock rows, so 34 map units give 68;
        // with frameMbsOnly 1 the count is unchanged.
        sps.picHeightInMbs = picHeightInMapUnits * (2 - sps.frameMbsOnly);

        if (sps.frameMbsOnly == 0) {
            sps.mbAdaptiveFrameField = bitReader.readBit();
        }

        sps.direct8x8Inference = bitReader.readBit();
        sps.frameCropping = bitReader.readBoolean();

        if (sps.frameCropping) {
            sps.cropLeft = bitReader.readUnsignedExpGolombCodedInt();
            sps.cropRight = bitReader.readUnsignedExpGolombCodedInt();
            sps.cropTop = bitReader.readUnsignedExpGolombCodedInt();
            sps.cropBottom = bitReader.readUnsignedExpGolombCodedInt();

            // cropUnitX is 2 for chroma formats 1 and 2 and 1 otherwise; cropUnitY is 1 or 2 from
            // frameMbsOnly, doubled for format 1. For example, format 1 with frameMbsOnly 0 gives
            // X 2 and Y 4.
            final boolean isChroma420 = sps.chromaFormatIdc == 1;
            final int cropUnitX = 1 << ((sps.chromaFormatIdc == 1 || sps.chromaFormatIdc == 2) ? 1 : 0);
            final int cropUnitY = (2 - sps.frameMbsOnly) << (isChroma420 ? 1 : 0);

            // cropLeft is rounded down to a multiple of 32, or of 16 when luma depth exceeds 8,
            // before scaling: 33 becomes 32 and then 64 with cropUnitX 2.
            if ((sps.cropLeft & (31 >> (sps.bitDepthLuma > 8 ? 1 : 0))) != 0)
                sps.cropLeft &= ~(31 >> (sps.bitDepthLuma > 8 ? 1 : 0));

            sps.cropLeft *= cropUnitX;
            sps.cropRight *= cropUnitX;
            sps.cropTop *= cropUnitY;
            sps.cropBottom *= cropUnitY;
        }

        sps.vuiPresent = bitReader.readBoolean();

        if (sps.vuiPresent) {
            // Cleared when an HRD block is rejected; the whole parse then returns partialSps and
            // the VUI is dropped.
            boolean hrdValid = true;
            SeqParameterSet.VuiParameters vuiParameters = new SeqParameterSet.VuiParameters();

            boolean sarPresent = bitReader.readBoolean();

            if (sarPresent) {
                // Only the 8-bit value 255 is followed by explicit 16-bit width and height; any
                // other value leaves sarInfo null.
                if (bitReader.readBits(8) == 255) {
                    vuiParameters.sarInfo = new SeqParameterSet.SarInfo();
                    vuiParameters.sarInfo.width = bitReader.readBits(16);
                    vuiParameters.sarInfo.height = bitReader.readBits(16);
                }
            }

            boolean overscanInfoPresentFlag = bitReader.readBoolean();

            if (overscanInfoPresentFlag) {
                bitReader.skipBits(1);
            }

            vuiParameters.videoSignalTypePresent = bitReader.readBoolean();
            if (vuiParameters.videoSignalTypePresent) {
                // Three bits are skipped unread; only the full-range bit and the optional colour
                // description are kept.
                bitReader.skipBits(3);
                vuiParameters.videoFullRange = bitReader.readBit();
                vuiParameters.colourDescriptionPresent = bitReader.readBoolean();
                if (vuiParameters.colourDescriptionPresent) {
                    vuiParameters.colourPrimaries = bitReader.readBits(8);
                    vuiParameters.transferCharacteristics = bitReader.readBits(8);
                    vuiParameters.matrixCoefficients = bitReader.readBits(8);
                }
            }

            vuiParameters.chromaLocInfoPresent = bitReader.readBoolean();
            if (vuiParameters.chromaLocInfoPresent) {
                // The first value is stored plus one; the second is read only to advance the
                // reader.
                vuiParameters.chromaSampleLocType = bitReader.readUnsignedExpGolombCodedInt() + 1;
                bitReader.readUnsignedExpGolombCodedInt();
            }

            // peek at the next bit without consuming it
            int nextBitPos = bitReader.bytePosition;
            int nextBitOffset = bitReader.bitOffset;

            boolean hrdParametersPresentFlag = bitReader.readBits(1) != 0;
            // Restoring both byte and bit position means the same bit is read again below as
            // timingInfoPresent.
            bitReader.bytePosition = nextBitPos;
            bitReader.bitOffset = nextBitOffset;

            // 66 bits is what the timing part needs when present: 1 flag + 32 + 32 + 1 fixed-rate
            // bit. If the next bit is set and fewer bits remain, the timing, HRD and restriction
            // fields are all left unread, and the VUI keeps only what was parsed above.
            if (!hrdParametersPresentFlag || bitReader.bitsLeft() >= 66) {
                vuiParameters.timingInfoPresent = bitReader.readBoolean();

                if (vuiParameters.timingInfoPresent) {
                    int num_units_in_tick = bitReader.readBits(32);
                    int time_scale = bitReader.readBits(32);

                    // A zero tick or scale clears timingInfoPresent and leaves numUnitsInTick and
                    // timeScale unset, but the fixed-rate bit is still read to keep the reader
                    // aligned.
                    if (num_units_in_tick == 0 || time_scale == 0) {
                        vuiParameters.timingInfoPresent = false;
                    } else {
                        vuiParameters.numUnitsInTick = num_units_in_tick;
                        vuiParameters.timeScale = time_scale;
                    }
                    vuiParameters.fixedFrameRate = bitReader.readBoolean();
                }

                vuiParameters.nalHrdPresent = bitReader.readBoolean();

                // parseHrdParameters runs only when its flag is set, and a -1 result leads to
                // hrdValid = false.
                if (!vuiParameters.nalHrdPresent || parseHrdParameters(bitReader, vuiParameters) >= 0) {

                    vuiParameters.vclHrdPresent = bitReader.readBoolean();

                    if (!vuiParameters.vclHrdPresent || parseHrdParameters(bitReader, vuiParameters) >= 0) {

                        // This extra bit is present only when at least one HRD block was.
                        if (vuiParameters.nalHrdPresent || vuiParameters.vclHrdPresent) {
                            bitReader.skipBits(1);
                        }

                        vuiParameters.picStructPresent = bitReader.readBit();

                        // Reads the optional restriction block only if any bits remain.
                        if (bitReader.bitsLeft() > 0) {
                            vuiParameters.bitstreamRestrictionPresent = bitReader.readBoolean();

                            if (vuiParameters.bitstreamRestrictionPresent) {
                                // One bit and four Exp-Golomb values are read only to advance;
                                // maxNumReorderFrames is kept and the value after it is discarded.
                                bitReader.skipBits(1);
                                bitReader.readUnsignedExpGolombCodedInt();
                                bitReader.readUnsignedExpGolombCodedInt();
                                bitReader.readUnsignedExpGolombCodedInt();
                                bitReader.readUnsignedExpGolombCodedInt();

                                vuiParameters.maxNumReorderFrames = bitReader.readUnsignedExpGolombCodedInt();
                                bitReader.readUnsignedExpGolombCodedInt();

                                // A negative bitsLeft means the reads ran past the data, so the
                                // restriction values are dropped.
                                if (bitReader.bitsLeft() < 0) {
                                    vuiParameters.maxNumReorderFrames = 0;
                                    vuiParameters.bitstreamRestrictionPresent = false;
                                }

                                if (vuiParameters.maxNumReorderFrames > 16) {
                                    vuiParameters.maxNumReorderFrames = 16;
                                }
                            }
                        }
                    } else {
                        hrdValid = false;
                    }
                } else {
                    hrdValid = false;
                }

            }

            if (!hrdValid) {
                return partialSps;
            }
            sps.vui = vuiParameters;
        }

        if (sps.vui != null) {
            // A zero SAR height becomes 1, so width over height never has a zero denominator.
            if (sps.vui.sarInfo != null && sps.vui.sarInfo.height == 0) {
                sps.vui.sarInfo.height = 1;
            }
        }

        return sps;
    }


}

package avc.config;

import mp4.demux.atom.BitReader;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AvcSpsParser {

    public static final byte[][] levelScaleTable = new byte[][]{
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

    public static final byte[][] defaultScalingLists = new byte[][]{
            defaultIntra8x8Scaling,
            defaultInter8x8Scaling,
    };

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

    public static final byte[] zigzag4x4 = new byte[]{
            0, 1, 4, 8,
            5, 2, 3, 6,
            9, 12, 13, 10,
            7, 11, 14, 15,
    };

    public static int parseScalingList(BitReader bitReader, byte[] scalingList, final int size,
                                       final byte[] jvtDefaultScalingList, final byte[] inferredScalingList) {

        boolean scalingPresentFlag = bitReader.readBoolean();

        if (!scalingPresentFlag) {
            System.arraycopy(inferredScalingList, 0, scalingList, 0, size);
        } else {
            final byte[] zigzag = size == 16 ? zigzag4x4 : zigzag8x8;

            int nextScalingFactor = 8;
            int lastScalingFactor = 8;

            for (int i = 0; i < size; i++) {
                if (nextScalingFactor != 0) {
                    int tmp = bitReader.readSignedExpGolombCodedInt();
                    if (tmp < -128 || tmp > 127)
                        return -1;
                    nextScalingFactor = ((lastScalingFactor + tmp) & 0xff);
                }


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

    public static int parseHrdParameters(BitReader bitReader, SeqParameterSet.VuiParameters vuiParams) {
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

        vuiParams.initialCpbRemovalDelayLength = bitReader.readBits(5) + 1;
        vuiParams.cpbRemovalDelayLength = bitReader.readBits(5) + 1;
        vuiParams.dpbOutputDelayLength = bitReader.readBits(5) + 1;
        vuiParams.timeOffsetLength = bitReader.readBits(5);
        vuiParams.cpbCount = cpbCount;

        return 0;
    }

    public static SeqParameterSet parseSps(ByteBuffer nalUnitBuffer) {

        boolean isSPS = false;

        if ((nalUnitBuffer.get(0) & 0xff) == 0 && (nalUnitBuffer.get(1) & 0xff) == 0 &&
                (nalUnitBuffer.get(2) & 0xff) == 0 && (nalUnitBuffer.get(3) & 0xff) == 1) {

            byte nalType = (byte) (nalUnitBuffer.get(4) & 0x1F);

            if (nalType == 7) {
                isSPS = true;
            }
        }

        if (!isSPS)
            return null;

        ((Buffer) nalUnitBuffer).mark();
        ((Buffer) nalUnitBuffer).position(5);

        byte[] bytes = new byte[nalUnitBuffer.remaining()];
        nalUnitBuffer.get(bytes);
        ((Buffer) nalUnitBuffer).reset();

        // Map /x00/x00/x03/y => /x00/x00/y
        // which means remove /x03 after two consecutive /x00  (in three-zero-sequence)

        int p, j, end_size;

        /* Replace EP (emulation_prevention_three_byte) */
        for (j = p = 0; p < bytes.length; ) {
            if (p + 2 < bytes.length &&
                    bytes[p] == 0x00 && bytes[p + 1] == 0x00 && bytes[p + 2] == 0x03) {
                bytes[j++] = bytes[p++];
                bytes[j++] = bytes[p++];
                p++; // loss of /x03
            } else {
                bytes[j++] = bytes[p++];
            }
        }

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


        SeqParameterSet result01 = new SeqParameterSet();
        SeqParameterSet result2 = new SeqParameterSet();

        result2.profileIdc = bitReader.readBits(8);
        result01.profileIdc = result2.profileIdc;

        result2.constraintFlags |= (bitReader.readBit() << 0);

        result2.constraintFlags |= (bitReader.readBit() << 1);
        result2.constraintFlags |= (bitReader.readBit() << 2);
        result2.constraintFlags |= (bitReader.readBit() << 3);

        result2.constraintFlags |= (bitReader.readBit() << 4);
        result2.constraintFlags |= (bitReader.readBit() << 5);

        bitReader.skipBits(2);

        result2.levelIdc = bitReader.readBits(8);
        result01.levelIdc = result2.levelIdc;

        result2.seqParameterSetId = bitReader.readUnsignedExpGolombCodedInt();


        if (result2.profileIdc == 100 || result2.profileIdc == 110 ||
                result2.profileIdc == 122 || result2.profileIdc == 244 ||
                result2.profileIdc == 44 || result2.profileIdc == 83 ||
                result2.profileIdc == 86 || result2.profileIdc == 118 ||
                result2.profileIdc == 128 || result2.profileIdc == 138 ||
                result2.profileIdc == 144) {
            result2.chromaFormatIdc = bitReader.readUnsignedExpGolombCodedInt();

            if (result2.chromaFormatIdc == 3) {
                result2.separateColourPlane = bitReader.readBit();

            }

            result2.bitDepthLuma = bitReader.readUnsignedExpGolombCodedInt() + 8;
            result2.bitDepthChroma = bitReader.readUnsignedExpGolombCodedInt() + 8;
            result2.qpprimeYZeroBypass = bitReader.readBit();

            boolean seqScalingMatrixPresentFlag = bitReader.readBoolean();
            if (seqScalingMatrixPresentFlag) {
                byte[][] inferredScalingLists = new byte[4][];
                inferredScalingLists[0] = levelScaleTable[0];
                inferredScalingLists[1] = levelScaleTable[1];
                inferredScalingLists[2] = defaultScalingLists[0];
                inferredScalingLists[3] = defaultScalingLists[1];


                int seq_scaling_lists_present_flag = 0;

                seq_scaling_lists_present_flag |= parseScalingList(bitReader, result2.scalingList4x4[0], 16, levelScaleTable[0], inferredScalingLists[0]);
                seq_scaling_lists_present_flag |= parseScalingList(bitReader, result2.scalingList4x4[1], 16, levelScaleTable[0], result2.scalingList4x4[0]);
                seq_scaling_lists_present_flag |= parseScalingList(bitReader, result2.scalingList4x4[2], 16, levelScaleTable[0], result2.scalingList4x4[1]);

                seq_scaling_lists_present_flag |= parseScalingList(bitReader, result2.scalingList4x4[3], 16, levelScaleTable[1], inferredScalingLists[1]);
                seq_scaling_lists_present_flag |= parseScalingList(bitReader, result2.scalingList4x4[4], 16, levelScaleTable[1], result2.scalingList4x4[3]);
                seq_scaling_lists_present_flag |= parseScalingList(bitReader, result2.scalingList4x4[5], 16, levelScaleTable[1], result2.scalingList4x4[4]);

                seq_scaling_lists_present_flag |= parseScalingList(bitReader, result2.scalingList8x8[0], 64, defaultScalingLists[0], inferredScalingLists[2]);

                seq_scaling_lists_present_flag |= parseScalingList(bitReader, result2.scalingList8x8[3], 64, defaultScalingLists[1], inferredScalingLists[3]);

                if (result2.chromaFormatIdc == 3) {
                    seq_scaling_lists_present_flag |= parseScalingList(bitReader, result2.scalingList8x8[1], 64, defaultScalingLists[0], result2.scalingList8x8[0]);
                    seq_scaling_lists_present_flag |= parseScalingList(bitReader, result2.scalingList8x8[4], 64, defaultScalingLists[1], result2.scalingList8x8[3]);

                    seq_scaling_lists_present_flag |= parseScalingList(bitReader, result2.scalingList8x8[2], 64, defaultScalingLists[0], result2.scalingList8x8[1]);
                    seq_scaling_lists_present_flag |= parseScalingList(bitReader, result2.scalingList8x8[5], 64, defaultScalingLists[1], result2.scalingList8x8[4]);
                }

                if (seq_scaling_lists_present_flag == 0) {
                    seq_scaling_lists_present_flag = 1;
                }
                seqScalingMatrixPresentFlag = seq_scaling_lists_present_flag == 1;
            }

            result2.seqScalingMatrixPresent = seqScalingMatrixPresentFlag;


        } else {
            result2.chromaFormatIdc = 1;
            result2.bitDepthLuma = 8;
            result2.bitDepthChroma = 8;
            result2.seqScalingMatrixPresent = false;
        }

        result2.log2MaxFrameNum = bitReader.readUnsignedExpGolombCodedInt() + 4;
        result2.picOrderCntType = bitReader.readUnsignedExpGolombCodedInt();

        if (result2.picOrderCntType == 0) {
            result2.log2MaxPocLsb = bitReader.readUnsignedExpGolombCodedInt() + 4;
        } else if (result2.picOrderCntType == 1) {
            result2.deltaPicOrderAlwaysZero = bitReader.readBit();
            result2.offsetForNonRefPic = bitReader.readSignedExpGolombCodedInt();
            result2.offsetForTopToBottomField = bitReader.readSignedExpGolombCodedInt();
            result2.numRefFramesInPocCycle = bitReader.readUnsignedExpGolombCodedInt();
            // num_ref_frames_in_pic_order_cnt_cycle shall be in the range of 0 to 255
            if (result2.numRefFramesInPocCycle < 0 || result2.numRefFramesInPocCycle > 255) {
                return result01;
            }
            result2.offsetForRefFrame = new short[result2.numRefFramesInPocCycle];

            for (int index = 0; index < result2.numRefFramesInPocCycle; index++)
                result2.offsetForRefFrame[index] = (short) bitReader.readSignedExpGolombCodedInt();
        } else if (result2.picOrderCntType != 2) {
            return result01;
        }

        result2.maxNumRefFrames = bitReader.readUnsignedExpGolombCodedInt();
        result2.gapsInFrameNumAllowed = bitReader.readBit();
        result2.picWidthInMbs = bitReader.readUnsignedExpGolombCodedInt() + 1;

        int picHeightInMapUnits = bitReader.readUnsignedExpGolombCodedInt() + 1;
        result2.frameMbsOnly = bitReader.readBit();
        result2.picHeightInMbs = picHeightInMapUnits * (2 - result2.frameMbsOnly);

        if (result2.frameMbsOnly == 0) {
            result2.mbAdaptiveFrameField = bitReader.readBit();
        }

        result2.direct8x8Inference = bitReader.readBit();
        result2.frameCropping = bitReader.readBoolean();

        if (result2.frameCropping) {
            result2.cropLeft = bitReader.readUnsignedExpGolombCodedInt();
            result2.cropRight = bitReader.readUnsignedExpGolombCodedInt();
            result2.cropTop = bitReader.readUnsignedExpGolombCodedInt();
            result2.cropBottom = bitReader.readUnsignedExpGolombCodedInt();

            final boolean chromaArrayType0 = result2.chromaFormatIdc == 1;
            final int cropUnitX = 1 << ((result2.chromaFormatIdc == 1 || result2.chromaFormatIdc == 2) ? 1 : 0);
            final int cropUnitY = (2 - result2.frameMbsOnly) << (chromaArrayType0 ? 1 : 0);

            if ((result2.cropLeft & (31 >> (result2.bitDepthLuma > 8 ? 1 : 0))) != 0)
                result2.cropLeft &= ~(31 >> (result2.bitDepthLuma > 8 ? 1 : 0));

            result2.cropLeft *= cropUnitX;
            result2.cropRight *= cropUnitX;
            result2.cropTop *= cropUnitY;
            result2.cropBottom *= cropUnitY;
        }

        result2.vuiPresent = bitReader.readBoolean();

        if (result2.vuiPresent) {
            boolean retval = true;
            SeqParameterSet.VuiParameters vuiParameters = new SeqParameterSet.VuiParameters();

            boolean sarPresent = bitReader.readBoolean();

            if (sarPresent) {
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
                vuiParameters.chromaSampleLocType = bitReader.readUnsignedExpGolombCodedInt() + 1;
                bitReader.readUnsignedExpGolombCodedInt();
            }

            // peek at the next bit without consuming it
            int nextBitPos = bitReader.bytePosition;
            int nextBitOffset = bitReader.bitOffset;

            boolean hrdParametersPresentFlag = bitReader.readBits(1) != 0;
            bitReader.bytePosition = nextBitPos;
            bitReader.bitOffset = nextBitOffset;

            if (!hrdParametersPresentFlag || bitReader.bitsLeft() >= 66) {
                vuiParameters.timingInfoPresent = bitReader.readBoolean();

                if (vuiParameters.timingInfoPresent) {
                    int num_units_in_tick = bitReader.readBits(32);
                    int time_scale = bitReader.readBits(32);

                    if (num_units_in_tick == 0 || time_scale == 0) {
                        vuiParameters.timingInfoPresent = false;
                    } else {
                        vuiParameters.numUnitsInTick = num_units_in_tick;
                        vuiParameters.timeScale = time_scale;
                    }
                    vuiParameters.fixedFrameRate = bitReader.readBoolean();
                }

                vuiParameters.nalHrdPresent = bitReader.readBoolean();

                if (!vuiParameters.nalHrdPresent || parseHrdParameters(bitReader, vuiParameters) >= 0) {

                    vuiParameters.vclHrdPresent = bitReader.readBoolean();

                    if (!vuiParameters.vclHrdPresent || parseHrdParameters(bitReader, vuiParameters) >= 0) {

                        if (vuiParameters.nalHrdPresent || vuiParameters.vclHrdPresent) {
                            bitReader.skipBits(1);
                        }

                        vuiParameters.picStructPresent = bitReader.readBit();

                        if (bitReader.bitsLeft() > 0) {
                            vuiParameters.bitstreamRestrictionPresent = bitReader.readBoolean();

                            if (vuiParameters.bitstreamRestrictionPresent) {
                                bitReader.skipBits(1);
                                bitReader.readUnsignedExpGolombCodedInt();
                                bitReader.readUnsignedExpGolombCodedInt();
                                bitReader.readUnsignedExpGolombCodedInt();
                                bitReader.readUnsignedExpGolombCodedInt();

                                vuiParameters.maxNumReorderFrames = bitReader.readUnsignedExpGolombCodedInt();
                                bitReader.readUnsignedExpGolombCodedInt();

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
                        retval = false;
                    }
                } else {
                    retval = false;
                }

            }

            if (!retval) {
                return result01;
            }
            result2.vui = vuiParameters;
        }

        if (result2.vui != null) {
            if (result2.vui.sarInfo != null && result2.vui.sarInfo.height == 0) {
                result2.vui.sarInfo.height = 1;
            }
        }

        return result2;
    }


}

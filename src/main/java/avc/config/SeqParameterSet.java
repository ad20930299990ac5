/*
 * Plain data holder for one parsed sequence parameter set. Every field is public and mutable and
 * nothing here checks it, so whatever fills the fields decides their values and ranges. The nested
 * SarInfo and VuiParameters hold the optional video usability part, which is reached through vui.
 */
package avc.config;

/**
 * The fields of an H.264 sequence parameter set, as AvcSpsParser reads them. Scaling lists are in
 * raster order.
 */
public class SeqParameterSet {

    public int profileIdc;
    public int constraintFlags;
    public int levelIdc;
    public int seqParameterSetId;
    public int chromaFormatIdc;
    public int separateColourPlane;
    public int bitDepthLuma;
    public int bitDepthChroma;
    public int qpprimeYZeroBypass;
    public boolean seqScalingMatrixPresent;
    /**
     * Allocated with the object, so six 4x4 lists of 16 entries exist even when
     * seqScalingMatrixPresent is false. Each entry is a Java byte, so it can only hold -128 to
     * 127.
     */
    public byte[][] scalingList4x4 = new byte[6][16];
    /**
     * Six 8x8 lists of 64 entries each. Like the 4x4 lists, they are allocated whether or not a
     * matrix is present.
     */
    public byte[][] scalingList8x8 = new byte[6][64];
    public int log2MaxFrameNum;
    public int picOrderCntType;
    public int log2MaxPocLsb;
    public int deltaPicOrderAlwaysZero;
    public int offsetForNonRefPic;
    public int offsetForTopToBottomField;
    public int numRefFramesInPocCycle;
    /**
     * Null until assigned. Unlike the scaling lists, it has no length fixed here.
     */
    public short[] offsetForRefFrame;
    public int maxNumRefFrames;
    public int gapsInFrameNumAllowed;
    public int picWidthInMbs;
    public int picHeightInMbs;
    public int frameMbsOnly;
    public int mbAdaptiveFrameField;
    public int direct8x8Inference;
    public boolean frameCropping;
    public int cropLeft;
    public int cropRight;
    public int cropTop;
    public int cropBottom;
    public boolean vuiPresent;
    /**
     * Null until assigned. Nothing here ties it to vuiPresent, so a reader must check the
     * reference itself before using it.
     */
    public VuiParameters vui;

    public static class SarInfo {
        public int width;
        public int height;
    }

    public static class VuiParameters {
        public SarInfo sarInfo;
        public boolean videoSignalTypePresent;
        public int videoFullRange;
        public boolean colourDescriptionPresent;
        public int colourPrimaries;
        public int transferCharacteristics;
        public int matrixCoefficients;
        public boolean chromaLocInfoPresent;
        public int chromaSampleLocType;
        public boolean timingInfoPresent;
        public int numUnitsInTick;
        public int timeScale;
        public boolean fixedFrameRate;
        public boolean nalHrdPresent;
        public boolean vclHrdPresent;
        public int cpbCount;
        public int bitRateScale;
        public int cpbSizeScale;
        /**
         * These three per-CPB arrays are null until assigned and have no length fixed here.
         */
        public int[] bitRateValue;
        public int[] cpbSizeValue;
        public boolean[] cbrFlag;
        public int initialCpbRemovalDelayLength;
        public int cpbRemovalDelayLength;
        public int dpbOutputDelayLength;
        public int timeOffsetLength;
        public int picStructPresent;
        public boolean bitstreamRestrictionPresent;
        public int maxNumReorderFrames;
    }
}

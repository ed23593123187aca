package decoder;

/**
 * The intra tables of ISO/IEC 14496-2 the decoder indexes.
 */
final class ZigzagTables {

    /** Intra MCBPC by the first 6 bits: {cbpc << 4 | macroblock type, code length}. */
    static final int[][] mcbpcTable = new int[64][];

    /** CBPY of an intra macroblock by the first 6 bits: {cbpy, code length}. */
    static final int[][] cbpyTable = new int[64][];

    static final int[] dquantTable = {-1, -2, 1, 2};

    /** Natural position of each coefficient in scan order. */
    static final int[] zigzagScan = save.JpegEncoder.zigzagOrder;

    /** The default intra quantiser matrix, in scan order. */
    static final int[] intraQuantMatrix = new int[64];

    /**
     * Intra TCOEF by the first 7 bits (codes not starting 000), by bits 1-10 (000 then not 00)
     * and by the first 12 bits: {last << 12 | run << 6 | level, code length without the sign}.
     */
    static final short[][] acTableShort = new short[112][];
    static final short[][] acTableMedium = new short[96][];
    static final short[][] acTableLong = new short[120][];

    static final int[] clipTable = new int[1024];

    private static final int[] defaultIntraMatrix = {
        8, 17, 18, 19, 21, 23, 25, 27,
        17, 18, 19, 21, 23, 25, 27, 28,
        20, 21, 22, 23, 24, 26, 28, 30,
        21, 22, 23, 24, 26, 28, 30, 32,
        22, 23, 24, 26, 28, 30, 32, 35,
        23, 24, 26, 28, 30, 32, 35, 38,
        25, 26, 28, 30, 32, 35, 38, 41,
        27, 28, 30, 32, 35, 38, 41, 45
    };

    /** Intra TCOEF codes {code, length}, not last then last, in the order of the runs below. */
    private static final int[] tcoefCodes = {
        0x2, 2, 0x6, 3, 0xf, 4, 0xd, 5, 0xc, 5, 0x15, 6, 0x13, 6, 0x12, 6, 0x17, 7,
        0x1f, 8, 0x1e, 8, 0x1d, 8, 0x25, 9, 0x24, 9, 0x23, 9, 0x21, 9, 0x21, 10,
        0x20, 10, 0xf, 10, 0xe, 10, 0x7, 11, 0x6, 11, 0x20, 11, 0x21, 11, 0x50, 12,
        0x51, 12, 0x52, 12, 0xe, 4, 0x14, 6, 0x16, 7, 0x1c, 8, 0x20, 9, 0x1f, 9,
        0xd, 10, 0x22, 11, 0x53, 12, 0x55, 12, 0xb, 5, 0x15, 7, 0x1e, 9, 0xc, 10,
        0x56, 12, 0x11, 6, 0x1b, 8, 0x1d, 9, 0xb, 10, 0x10, 6, 0x22, 9, 0xa, 10,
        0xd, 6, 0x1c, 9, 0x8, 10, 0x12, 7, 0x1b, 9, 0x54, 12, 0x14, 7, 0x1a, 9,
        0x57, 12, 0x19, 8, 0x9, 10, 0x18, 8, 0x23, 11, 0x17, 8, 0x19, 9, 0x18, 9,
        0x7, 10, 0x58, 12, 0x7, 4, 0xc, 6, 0x16, 8, 0x17, 9, 0x6, 10, 0x5, 11,
        0x4, 11, 0x59, 12, 0xf, 6, 0x16, 9, 0x5, 10, 0xe, 6, 0x4, 10, 0x11, 7,
        0x24, 11, 0x10, 7, 0x25, 11, 0x13, 7, 0x5a, 12, 0x15, 8, 0x5b, 12, 0x14, 8,
        0x13, 8, 0x1a, 8, 0x15, 9, 0x14, 9, 0x13, 9, 0x12, 9, 0x11, 9, 0x26, 11,
        0x27, 11, 0x5c, 12, 0x5d, 12, 0x5e, 12, 0x5f, 12
    };

    /** How many levels each run has, starting at level 1: not last, runs 0-14, then last, runs 0-20. */
    private static final int[] levelCounts = {
        27, 10, 5, 4, 3, 3, 3, 3, 2, 2, 1, 1, 1, 1, 1,
        8, 3, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };

    static {
        for (int i = 0; i < 64; i++) {
            if (i >= 32) {
                mcbpcTable[i] = new int[] {3, 1};
            } else if (i >= 8) {
                mcbpcTable[i] = new int[] {(i >> 3) << 4 | 3, 3};
            } else if (i >= 4) {
                mcbpcTable[i] = new int[] {4, 4};
            } else {
                mcbpcTable[i] = new int[] {i << 4 | 4, 6};
            }
        }
        // the intra CBPY codes, {code, length} for cbpy 0 to 15
        int[] cbpyCodes = {3, 4, 5, 5, 4, 5, 9, 4, 3, 5, 7, 4, 2, 6, 11, 4, 2, 5, 3, 6, 5, 4, 10, 4,
            4, 4, 8, 4, 6, 4, 3, 2};
        for (int cbpy = 0; cbpy < 16; cbpy++) {
            int length = cbpyCodes[cbpy * 2 + 1];
            int first = cbpyCodes[cbpy * 2] << (6 - length);
            for (int i = first; i < first + (1 << (6 - length)); i++) {
                cbpyTable[i] = new int[] {cbpy, length};
            }
        }
        for (int i = 0; i < 64; i++) {
            intraQuantMatrix[i] = defaultIntraMatrix[zigzagScan[i]];
        }
        int code = 0;
        for (int run = 0; run < levelCounts.length; run++) {
            int last = run < 15 ? 0 : 1;
            for (int level = 1; level <= levelCounts[run]; level++) {
                addCode(tcoefCodes[code * 2], tcoefCodes[code * 2 + 1],
                        last << 12 | (run - last * 15) << 6 | level);
                code++;
            }
        }
        // the escape code 0000011
        addCode(3, 7, 7167);
        for (int i = 0; i < clipTable.length; i++) {
            clipTable[i] = i < 384 ? 0 : (i > 639 ? 255 : i - 384);
        }
    }

    private static void addCode(int code, int length, int value) {
        int first = code << (12 - length);
        int count = 1 << (12 - length);
        short[] entry = new short[] {(short) value, (short) length};
        for (int v = first; v < first + count; v++) {
            if (v >= 512) {
                acTableShort[(v >> 5) - 16] = entry;
            } else if (v >= 128) {
                acTableMedium[(v >> 2) - 32] = entry;
            } else {
                acTableLong[v - 8] = entry;
            }
        }
    }
}

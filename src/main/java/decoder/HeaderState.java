package decoder;

/**
 * The decoder's shared state: the read position in the frame, the picture size and the state of
 * the macroblock being decoded. readHeaders fills it from the MPEG-4 Part 2 headers of a frame.
 */
public final class HeaderState {
    static int bytePos = 0;
    static int bitPos = 0;
    static int width = 0;
    static int height = 0;
    static int mbCols = 0;
    static int mbRows = 0;
    static int mbX = 0;
    static int mbY = 0;
    static int mcbpc = 0;
    static int mbType = 0;
    static int cbpc = 0;
    static int cbpy = 0;
    static int cbp = 0;
    static int dquant = 0;
    static int quant = 0;
    static int interlaced = 0;
    static int dcThreshold = 0;
    static int dcScaler = 0;
    /** Bits of vop_time_increment, from the layer's vop_time_increment_resolution. */
    static int timeBits = 1;

    /** The running QP from which the intra DC is coded as an AC coefficient, by intra_dc_vlc_thr. */
    private static final int[] dcThresholds = {32, 13, 15, 17, 19, 21, 23, 0};

    /**
     * Reads the headers up to the first macroblock of an I-VOP and leaves the read position
     * there. Returns false when the data holds no I-VOP.
     */
    static boolean readHeaders(byte[] data) {
        bytePos = 0;
        bitPos = 0;
        while (nextStartCode(data)) {
            int code = data[bytePos + 3] & 0xFF;
            bytePos += 4;
            if (code >= 0x20 && code <= 0x2F) {
                readLayer(data);
            } else if (code == 0xB6) {
                if (BitReader.readBits(2, data) != 0) {
                    return false;
                }
                while (BitReader.readBits(1, data) == 1) {
                    // modulo_time_base
                }
                BitReader.skipBits(1);
                BitReader.skipBits(timeBits);
                BitReader.skipBits(1);
                if (BitReader.readBits(1, data) == 0) {
                    return false;
                }
                dcThreshold = dcThresholds[BitReader.readBits(3, data)];
                if (interlaced == 1) {
                    BitReader.skipBits(2);
                }
                quant = BitReader.readBits(5, data);
                return true;
            }
        }
        return false;
    }

    private static void readLayer(byte[] data) {
        BitReader.skipBits(9);
        int verid = 1;
        if (BitReader.readBits(1, data) == 1) {
            verid = BitReader.readBits(4, data);
            BitReader.skipBits(3);
        }
        if (BitReader.readBits(4, data) == 15) {
            BitReader.skipBits(16);
        }
        if (BitReader.readBits(1, data) == 1) {
            BitReader.skipBits(3);
            if (BitReader.readBits(1, data) == 1) {
                BitReader.skipBits(79);
            }
        }
        int shape = BitReader.readBits(2, data);
        if (shape == 3 && verid != 1) {
            BitReader.skipBits(4);
        }
        BitReader.skipBits(1);
        int resolution = BitReader.readBits(16, data);
        timeBits = 1;
        while ((1 << timeBits) < resolution) {
            timeBits++;
        }
        BitReader.skipBits(1);
        if (BitReader.readBits(1, data) == 1) {
            BitReader.skipBits(timeBits);
        }
        BitReader.skipBits(1);
        width = BitReader.readBits(13, data);
        BitReader.skipBits(1);
        height = BitReader.readBits(13, data);
        BitReader.skipBits(1);
        interlaced = BitReader.readBits(1, data);
        BitReader.skipBits(verid == 1 ? 2 : 3);
        if (BitReader.readBits(1, data) == 1) {
            BitReader.skipBits(8);
        }
        // quant_type: the decoder applies the MPEG intra matrix
        BitReader.skipBits(1);
    }

    /** Moves to the next byte-aligned 00 00 01 prefix; false when there is none. */
    private static boolean nextStartCode(byte[] data) {
        if (bitPos != 0) {
            bitPos = 0;
            bytePos++;
        }
        for (; bytePos + 3 < data.length; bytePos++) {
            if (data[bytePos] == 0 && data[bytePos + 1] == 0 && data[bytePos + 2] == 1) {
                return true;
            }
        }
        return false;
    }
}

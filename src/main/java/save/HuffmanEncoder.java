/*
 * Holds the four standard baseline Huffman tables in segment form (a class-and-id byte, then the
 * code counts for lengths 1 to 16) and builds a symbol-to-code lookup for each. tableHeaders and
 * tableSymbols are parallel and list the tables as DC luminance, AC luminance, DC chrominance, AC
 * chrominance. encodeBlock writes into one bit buffer that carries over between calls. All blocks
 * of a scan must therefore go through the same encoder to the same stream, and flush must come
 * after the last block. Bytes are written as they fill, with a 00 stuffed after any FF.
 */
package save;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * Baseline Huffman coding with the standard tables: DC luminance, AC luminance, DC chrominance,
 * AC chrominance.
 */
final class HuffmanEncoder {
    /**
     * The counts sum to 12 in both DC tables, one code per size category 0 to 11 in dcValues.
     */
    private static final int[] dcLuminanceBits = {0x00, 0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] dcChrominanceBits = {0x01, 0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0};
    private static final int[] dcValues = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    /**
     * The counts sum to 162, the length of the values list that follows.
     */
    private static final int[] acLuminanceBits = {0x10, 0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d};
    private static final int[] acLuminanceValues = {
        0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06, 0x13, 0x51, 0x61, 0x07,
        0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xa1, 0x08, 0x23, 0x42, 0xb1, 0xc1, 0x15, 0x52, 0xd1, 0xf0,
        0x24, 0x33, 0x62, 0x72, 0x82, 0x09, 0x0a, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x25, 0x26, 0x27, 0x28,
        0x29, 0x2a, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49,
        0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69,
        0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89,
        0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7,
        0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3, 0xc4, 0xc5,
        0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xe1, 0xe2,
        0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf1, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
        0xf9, 0xfa};
    private static final int[] acChrominanceBits = {0x11, 0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 0x77};
    private static final int[] acChrominanceValues = {
        0x00, 0x01, 0x02, 0x03, 0x11, 0x04, 0x05, 0x21, 0x31, 0x06, 0x12, 0x41, 0x51, 0x07, 0x61, 0x71,
        0x13, 0x22, 0x32, 0x81, 0x08, 0x14, 0x42, 0x91, 0xa1, 0xb1, 0xc1, 0x09, 0x23, 0x33, 0x52, 0xf0,
        0x15, 0x62, 0x72, 0xd1, 0x0a, 0x16, 0x24, 0x34, 0xe1, 0x25, 0xf1, 0x17, 0x18, 0x19, 0x1a, 0x26,
        0x27, 0x28, 0x29, 0x2a, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48,
        0x49, 0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68,
        0x69, 0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87,
        0x88, 0x89, 0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5,
        0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3,
        0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda,
        0xe2, 0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
        0xf9, 0xfa};

    /** int[17] each: class and id, then the code counts of lengths 1 to 16. */
    Vector tableHeaders = new Vector();
    /** int[] each: the symbols in code order. */
    Vector tableSymbols = new Vector();

    /** [table][symbol] code and length; DC tables 0 and 1, AC tables 0 and 1. */
    private int[][][] dcCodes = new int[2][][];
    private int[][][] acCodes = new int[2][][];

    /**
     * bitBuffer holds bitCount pending bits, 0 to 7 between calls, most significant first.
     */
    private int bitBuffer = 0;
    private int bitCount = 0;

    HuffmanEncoder() {
        tableHeaders.addElement(dcLuminanceBits);
        tableSymbols.addElement(dcValues);
        tableHeaders.addElement(acLuminanceBits);
        tableSymbols.addElement(acLuminanceValues);
        tableHeaders.addElement(dcChrominanceBits);
        tableSymbols.addElement(dcValues);
        tableHeaders.addElement(acChrominanceBits);
        tableSymbols.addElement(acChrominanceValues);
        dcCodes[0] = buildCodes(dcLuminanceBits, dcValues);
        acCodes[0] = buildCodes(acLuminanceBits, acLuminanceValues);
        dcCodes[1] = buildCodes(dcChrominanceBits, dcValues);
        acCodes[1] = buildCodes(acChrominanceBits, acChrominanceValues);
    }

    /** Canonical codes: each length's codes follow the last one, then the code doubles. */
    private static int[][] buildCodes(int[] header, int[] symbols) {
        // Indexed by symbol value; symbols the table lacks stay null.
        int[][] codes = new int[256][];
        int code = 0;
        int k = 0;
        for (int length = 1; length <= 16; length++) {
            for (int i = 0; i < header[length]; i++) {
                // Example for DC luminance: symbol 0 gets 00, symbols 1 to 5 get 010 to 110,
                // symbol 6 gets 1110.
                codes[symbols[k++]] = new int[] {code++, length};
            }
            code <<= 1;
        }
        return codes;
    }

    /** Codes one block given in natural order: the DC difference, then the AC run-lengths in zigzag order. */
    void encodeBlock(ByteArrayOutputStream stream, int[] block, int lastDc, int dcTable, int acTable) {
        // lastDc is the previous DC value the caller passes for this component; only the
        // difference is coded.
        int diff = block[0] - lastDc;
        // The size category is the bit count of the magnitude, for example diff -3 has size 2.
        int size = bitSize(diff);
        writeCode(stream, dcCodes[dcTable][size]);
        writeValue(stream, diff, size);
        int run = 0;
        for (int k = 1; k < 64; k++) {
            int value = block[JpegEncoder.zigzagOrder[k]];
            if (value == 0) {
                run++;
                continue;
            }
            // A run longer than 15 needs one ZRL symbol (0xF0, sixteen zeros) per 16 zeros before
            // the coefficient.
            while (run > 15) {
                writeCode(stream, acCodes[acTable][0xF0]);
                run -= 16;
            }
            size = bitSize(value);
            // Symbol is run in the high nibble and size in the low, for example run 2 before value
            // 5 gives 0x23.
            writeCode(stream, acCodes[acTable][run << 4 | size]);
            writeValue(stream, value, size);
            run = 0;
        }
        // Trailing zeros end with the EOB symbol 0; when coefficient 63 is nonzero no EOB is
        // written.
        if (run > 0) {
            writeCode(stream, acCodes[acTable][0]);
        }
    }

    /** Pads the last byte with 1-bits. */
    void flush(ByteArrayOutputStream stream) {
        if (bitCount > 0) {
            // Example: 3 bits pending leaves 5 to fill, written as 11111.
            writeBits(stream, (1 << (8 - bitCount)) - 1, 8 - bitCount);
        }
    }

    private static int bitSize(int value) {
        int size = 0;
        // Example: 5 gives 3 and 0 gives 0.
        for (int v = Math.abs(value); v != 0; v >>= 1) {
            size++;
        }
        return size;
    }

    private void writeCode(ByteArrayOutputStream stream, int[] code) {
        writeBits(stream, code[0], code[1]);
    }

    /** A negative value is written as its one's complement in size bits. */
    private void writeValue(ByteArrayOutputStream stream, int value, int size) {
        if (value < 0) {
            // Example: -3 in 2 bits becomes -4 & 3 = 00, while +3 is 11.
            value--;
        }
        writeBits(stream, value & ((1 << size) - 1), size);
    }

    private void writeBits(ByteArrayOutputStream stream, int bits, int length) {
        for (int i = length - 1; i >= 0; i--) {
            // Bits are taken from the most significant end of the given length.
            bitBuffer = bitBuffer << 1 | (bits >> i) & 1;
            if (++bitCount == 8) {
                stream.write(bitBuffer);
                // a data byte FF is followed by a stuffed 00
                if (bitBuffer == 0xFF) {
                    stream.write(0);
                }
                bitBuffer = 0;
                bitCount = 0;
            }
        }
    }
}

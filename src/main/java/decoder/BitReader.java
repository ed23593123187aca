/*
 * Reads bit fields MSB-first from a byte array through a cursor kept in the static
 * HeaderState.bytePos and HeaderState.bitPos, so all calls share one position and must run in
 * stream order. Each read loads a 32-bit big-endian word at bytePos, masks off the bitPos bits
 * already used and shifts the wanted field down; peekBits leaves the cursor alone while the read
 * methods advance it. A word read past the end of the array yields 0.
 */
package decoder;

public final class BitReader {

    private static int toUnsigned(byte b) {
        return ((int) b) & 0xFF;
    }

    private static long mask32(long b) {
        return b & 0xFFFFFFFFL;
    }

    // Reads four bytes big-endian as an unsigned 32-bit word; keeps datain when out of range
    private static long readWord(final byte[] input, long datain, int offset) {

        long data = datain;
        try {

            data = mask32(
                    (((long)toUnsigned(input[offset + 0])) << 24) +
                            (((long) toUnsigned(input[offset + 1])) << 16) + 
                            (((long) toUnsigned(input[offset + 2])) << 8) + 
                            (((long) toUnsigned(input[offset + 3])) << 0)
                    );


        } catch (Exception e) {           

        }

        return data;
    }

    /**
     * The field must fit in the loaded word, so bitPos plus length must not exceed 32; e.g. bitPos
     * 3 and length 5 give mask 0x1FFFFFFF and a shift of 24, returning bits 3..7 of the byte at
     * bytePos.
     */
    public static long peekBits(int length, final byte[] input) {
        long data = 0;

        try {
            int shift = 32 - HeaderState.bitPos ;
            long mask = 0;
            data = readWord(input, 0, HeaderState.bytePos);
            mask = mask32(4294967295L >> HeaderState.bitPos);
            data = data & mask;
            data = data >> (shift - length);

        } catch (Exception e) {}

        return data;
    }


    public static void skipBits(int length) {


        if (length <= 0)
            return;

        try {

            // Carries whole bytes out of bitPos; e.g. bitPos 6 plus 5 is 11, moving bytePos on by
            // one and leaving bitPos 3, so bitPos stays in 0..7.
            HeaderState.bitPos += length;
            int byteAdd;
            if (HeaderState.bitPos >= 8) {
                byteAdd = HeaderState.bitPos >> 3;
                HeaderState.bytePos += byteAdd;
                HeaderState.bitPos -= byteAdd << 3;
            }

        } catch (Exception e) {
        }
    }


    /**
     * Works as peekBits then skipBits; the cast to int makes a 32-bit field with its top bit set
     * negative.
     */
    public static int readBits(int length, final byte[] input) {

        long data = 0;
        try {
            int shift = 32 - HeaderState.bitPos ;
            long mask = 0;
            int byteAdd;
            data = readWord(input, 0, HeaderState.bytePos);
            mask = mask32(4294967295L >> HeaderState.bitPos);
            data = data & mask;
            data = data >> (shift - length);


            HeaderState.bitPos += length;
            if (HeaderState.bitPos >= 8) {
                byteAdd = HeaderState.bitPos >> 3;
                HeaderState.bytePos += byteAdd;
                HeaderState.bitPos -= byteAdd << 3;
            }

        } catch (Exception e) {
        }


        return (int) data;
    }

    /**
     * Same as readBits but keeps a 32-bit field unsigned in a long.
     */
    public static long readBitsLong(int length, final byte[] input) {

        long data = 0;
        try {
            int shift = 32 - HeaderState.bitPos ;
            long mask = 0;
            int byteAdd;
            data = readWord(input, 0, HeaderState.bytePos);
            mask = mask32(4294967295L >> HeaderState.bitPos);
            data = data & mask;
            data = data >> (shift - length);


            HeaderState.bitPos += length;
            if (HeaderState.bitPos >= 8) {
                byteAdd = HeaderState.bitPos >> 3;
                HeaderState.bytePos += byteAdd;
                HeaderState.bitPos -= byteAdd << 3;
            }

        } catch (Exception e) {
        }


        return data;
    }
}

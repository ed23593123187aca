/*
 * Scales the baseline JPEG luminance and chrominance quantisation tables by a quality value at
 * construction, then offers a direct forward DCT and rounding quantisation of 8x8 blocks. A block
 * goes through forwardDct first, and its output goes to quantize with table 0 (luminance) or 1
 * (chrominance). Everything stays in natural row-major order.
 */
package save;

/**
 * Forward DCT of 8x8 blocks and quantisation with the baseline tables scaled by quality.
 */
final class DctQuantizer {
    private static final int[] luminance = {
        16, 11, 10, 16, 24, 40, 51, 61, 12, 12, 14, 19, 26, 58, 60, 55,
        14, 13, 16, 24, 40, 57, 69, 56, 14, 17, 22, 29, 51, 87, 80, 62,
        18, 22, 37, 56, 68, 109, 103, 77, 24, 35, 55, 64, 81, 104, 113, 92,
        49, 64, 78, 87, 103, 121, 120, 101, 72, 92, 95, 98, 112, 100, 103, 99};
    private static final int[] chrominance = {
        17, 18, 24, 47, 99, 99, 99, 99, 18, 21, 26, 66, 99, 99, 99, 99,
        24, 26, 56, 99, 99, 99, 99, 99, 47, 66, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99};

    private static final double[][] cosines = new double[8][8];

    static {
        for (int x = 0; x < 8; x++) {
            for (int u = 0; u < 8; u++) {
                cosines[x][u] = Math.cos((2 * x + 1) * u * Math.PI / 16);
            }
        }
    }

    /** Two int[64] tables in natural order: luminance, chrominance. */
    Object[] quantTables = new Object[2];

    DctQuantizer(int quality) {
        // Quality below 50 gives 5000/quality, otherwise 200-2*quality; a quality of 0 or less
        // counts as 1. Example: quality 75 gives 50, so luminance 16 becomes (16*50+50)/100 = 8.
        int scale = quality < 50 ? 5000 / Math.max(quality, 1) : 200 - quality * 2;
        int[][] bases = {luminance, chrominance};
        for (int t = 0; t < 2; t++) {
            int[] table = new int[64];
            for (int i = 0; i < 64; i++) {
                // Every entry is kept within 1 to 255, so no divisor is zero.
                table[i] = Math.min(255, Math.max(1, (bases[t][i] * scale + 50) / 100));
            }
            quantTables[t] = table;
        }
    }

    /** The DCT of a block of samples 0-255, level-shifted by 128; [v][u] in natural order. */
    double[][] forwardDct(float[][] block) {
        double[][] out = new double[8][8];
        for (int v = 0; v < 8; v++) {
            for (int u = 0; u < 8; u++) {
                double sum = 0;
                for (int y = 0; y < 8; y++) {
                    for (int x = 0; x < 8; x++) {
                        // Samples are level-shifted by 128 so they centre on zero; the four nested
                        // loops cost 4096 products per coefficient.
                        sum += (block[y][x] - 128) * cosines[x][u] * cosines[y][v];
                    }
                }
                double cu = u == 0 ? 1 / Math.sqrt(2) : 1;
                double cv = v == 0 ? 1 / Math.sqrt(2) : 1;
                // cu and cv of 1/sqrt(2) on the DC row and column and the factor 1/4 give the
                // orthonormal 8-point DCT scaling.
                out[v][u] = sum * cu * cv / 4;
            }
        }
        return out;
    }

    int[] quantize(double[][] dct, int table) {
        int[] quant = (int[]) quantTables[table];
        int[] out = new int[64];
        for (int i = 0; i < 64; i++) {
            // Index i maps to row i/8 and column i%8; floor(x + 0.5) rounds halves upward, for
            // example -2.5 to -2.
            out[i] = (int) Math.floor(dct[i / 8][i % 8] / quant[i] + 0.5);
        }
        return out;
    }
}

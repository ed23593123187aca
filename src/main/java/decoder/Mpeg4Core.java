/*
 * Decodes a picture of intra-coded macroblocks from a bit stream into a luma plane and two
 * half-size chroma planes, then converts those planes to packed 32-bit pixels using one of four
 * sampling patterns. allocateBuffers must run after the frame size is set in HeaderState and
 * before decodeMacroblocks. For each 16x16 macroblock, decodeMacroblocks reads its header codes
 * and then handles six 8x8 blocks: it reads a DC value, predicts it from neighbours kept in
 * lumaContext or chromaContext, reads run-length AC coefficients through readCoefficient, runs a
 * two-pass integer inverse transform and writes the clamped samples into the planes. The
 * coefficient block, result triple, code buffer, lookup tables and context grids are static, so
 * all instances share them. releasePlanes drops the planes, and the conversion methods cannot run
 * again until buffers are reallocated.
 */
package decoder;

public final class Mpeg4Core {

    public Mpeg4Core() {
        // Fills clampTable so that entry v + 512 holds v limited to -255..255. For example, v =
        // 300 reads index 812 and gets 255, v = -300 reads index 212 and gets -255, and v = 10
        // reads index 522 and gets 10. The table is static, so each new instance rewrites the same
        // values.
        for (int i = 0; i < 1024; i++) {
            clampTable[i] = (short) (i < 257 ? -255 : (i > 767 ? 255 : i - 512));
        }
    }

    /**
     * Lookup used by the column pass of the inverse transform; callers add 512 to a result before
     * indexing, so results must lie within -512..511.
     */
    static short[] clampTable = new short[1024];

    /**
     * Sizes the planes and context grids from HeaderState.width and height, which must already be
     * set. Integer division means a size not divisible by 16 leaves its trailing pixels outside
     * every macroblock; for example, width 180 gives 11 macroblock columns covering 176 pixels.
     */
    public final void allocateBuffers() {
        chromaWidth = HeaderState.width / 2;
        chromaHeight = HeaderState.height / 2;
        lumaPlane = new short[HeaderState.width * HeaderState.height];
        cbPlane = new short[chromaWidth * chromaHeight];
        crPlane = new short[chromaWidth * chromaHeight];
        HeaderState.mbCols = HeaderState.width / 16;
        HeaderState.mbRows = HeaderState.height / 16;
        // The luma context holds one cell per 8x8 block plus a border row and column, so it needs
        // 2*mbRows+1 by 2*mbCols+1 cells, never below the 73 by 91 default; a 176x144 frame needs
        // only 19 by 23.
        int lumaRows = Math.max(73, (HeaderState.mbRows << 1) + 1);
        int lumaCols = Math.max(91, (HeaderState.mbCols << 1) + 1);
        // Grids are only reallocated when too small, so after a large frame a smaller one reuses
        // the old arrays.
        if (lumaContext.length < lumaRows || lumaContext[0].length < lumaCols)
            lumaContext = new int[lumaRows][lumaCols];
        // Chroma has one block per macroblock per plane, so each of its two grids needs mbRows+1
        // by mbCols+1 cells.
        int chromaRows = Math.max(37, HeaderState.mbRows + 1);
        int chromaCols = Math.max(46, HeaderState.mbCols + 1);
        if (chromaContext[0].length < chromaRows || chromaContext[0][0].length < chromaCols)
            chromaContext = new int[2][chromaRows][chromaCols];
        // Row 0 and column 0 of each grid act as the neighbours of blocks on the picture's top and
        // left edges, and setting them to 1024 gives those blocks a fixed prediction. Interior
        // cells keep whatever an earlier decode left there, but raster order writes each one
        // before any later block reads it as a neighbour.
        int i = 0;
        try {
            for (; i < lumaContext[0].length; i++)
                lumaContext[0][i] = 1024;

            for (i = 1; i < lumaContext.length; i++)
                lumaContext[i][0] = 1024;

            for (i = 0; i < chromaContext[0][0].length; i++) {
                chromaContext[0][0][i] = 1024;
                chromaContext[1][0][i] = 1024;
            }

            for (i = 1; i < chromaContext[0].length; i++) {
                chromaContext[0][i][0] = 1024;
                chromaContext[1][i][0] = 1024;
            }
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Drops the three planes and requests a garbage collection; decodeMacroblocks and the
     * conversion methods need allocateBuffers again afterwards.
     */
    public final void releasePlanes() {
        lumaPlane = null;
        cbPlane = null;
        crPlane = null;
        System.gc();
    }

    /**
     * Decodes every macroblock in raster order, reading from data at BitReader's running position.
     * Quantizer changes accumulate in HeaderState.quant across macroblocks, and allocateBuffers
     * must have run for the current size.
     */
    public final void decodeMacroblocks(byte data[]) {
        HeaderState.mbX = 0;
        HeaderState.mbY = 0;
        Decimal verticalDiff = new Decimal();
        Decimal horizontalDiff = new Decimal();
        HeaderState.mbY = 0;
        while (HeaderState.mbY < HeaderState.mbRows) {
            for (HeaderState.mbX = 0; HeaderState.mbX < HeaderState.mbCols; HeaderState.mbX++) {
                long code;
                // The table is indexed by the top six of the nine peeked bits. Column 1 of an
                // entry is the code length to consume, and column 0 is the packed value, whose low
                // three bits give the macroblock type and whose bits 4 and 5 give the chroma
                // coded-block bits.
                code = BitReader.peekBits(9, data);
                BitReader.skipBits(ZigzagTables.mcbpcTable[(int)(code >> 3)][1]);
                HeaderState.mcbpc = ZigzagTables.mcbpcTable[(int)(code >> 3)][0];
                HeaderState.mbType = HeaderState.mcbpc & 7;
                HeaderState.cbpc = HeaderState.mcbpc >> 4 & 3;
                // One bit between the two codes is consumed without being used.
                BitReader.skipBits(1);
                code = BitReader.peekBits(6, data);
                BitReader.skipBits(ZigzagTables.cbpyTable[(int)code][1]);
                HeaderState.cbpy = ZigzagTables.cbpyTable[(int)code][0];
                // The six coded-block bits run from bit 5 for luma block 0 down to bit 0 for the
                // second chroma block, matching blockBit below.
                HeaderState.cbp = HeaderState.cbpy << 2 | HeaderState.cbpc;
                // Type 4 carries a two-bit quantizer change. The result is kept in 1..31 so it can
                // index the 32-entry divisor tables; for example, a sum of 33 is cut to 31.
                if (HeaderState.mbType == 4) {
                    HeaderState.dquant = BitReader.readBits(2, data);
                    HeaderState.quant += ZigzagTables.dquantTable[HeaderState.dquant];
                    if (HeaderState.quant > 31)
                        HeaderState.quant = 31;
                    else if (HeaderState.quant < 1)
                        HeaderState.quant = 1;
                }
                if (HeaderState.interlaced == 1)
                    BitReader.skipBits(1);
                int blockIndex = 0;
                while (blockIndex < 6) {
                    // Every block starts from zeros because only the coded coefficients are
                    // written into the shared coeffBlock.
                    for (int i = 0; i < 64; i++)
                        coeffBlock[i] = 0;
                    // When quant is at or above dcThreshold no DC value is read, so the DC
                    // difference stays 0 and the block takes its predicted DC alone.
                    if (HeaderState.quant < HeaderState.dcThreshold) {
                        int dcSize = blockIndex < 4 ? readLumaCategory(data) : readChromaCategory(data);
                        if (dcSize != 0) {
                            // A value whose top bit is 0 is negative and becomes -(value xor
                            // mask). With size 3, bits 010 give -(2 ^ 7) = -5, while 110 stays 6.
                            coeffBlock[0] = BitReader.readBits(dcSize, data);
                            if ((coeffBlock[0] >> dcSize - 1) == 0)
                                coeffBlock[0] = -(coeffBlock[0] ^ bitMasks[dcSize]);
                            // Sizes above 8 are followed by one extra bit, which is skipped.
                            if (dcSize > 8)
                                BitReader.skipBits(1);
                        }
                    }
                    int currentCol, currentRow;
                    int context[][];
                    // Luma blocks 0..3 sit in a 2x2 grid inside the macroblock, so their context
                    // cell is two per macroblock in each direction plus the block offset; chroma
                    // uses one cell per macroblock in the grid for its plane.
                    if (blockIndex < 4) {
                        HeaderState.dcScaler = lumaQuantDivisors[HeaderState.quant];
                        currentCol = (HeaderState.mbX << 1) + blockOffsetX[blockIndex];
                        currentRow = (HeaderState.mbY << 1) + blockOffsetY[blockIndex];
                        context = lumaContext;
                    } else {
                        HeaderState.dcScaler = chromaQuantDivisors[HeaderState.quant];
                        currentCol = HeaderState.mbX;
                        currentRow = HeaderState.mbY;
                        context = chromaContext[blockIndex - 4];
                    }
                    // Cell [r+1][c+1] belongs to the current block, so [r][c] is the upper-left
                    // neighbour, [r+1][c] the left and [r][c+1] the upper. The two absolute
                    // gradients from upper-left are compared to choose the prediction direction.
                    verticalDiff.setValue(context[currentRow][currentCol] - context[currentRow + 1][currentCol]);
                    horizontalDiff.setValue(context[currentRow][currentCol] - context[currentRow][currentCol + 1]);
                    verticalDiff.abs();
                    horizontalDiff.abs();
                    int predicted;
                    // A smaller change from upper-left to left means predicting from the upper
                    // block; otherwise, including ties, the left block is used.
                    if (verticalDiff.isLess(horizontalDiff))
                        predicted = context[currentRow][currentCol + 1];
                    else
                        predicted = context[currentRow + 1][currentCol];
                    // The neighbour's stored DC is divided by dcScaler with rounding half away
                    // from zero and added to the decoded difference. For example, a border
                    // neighbour of 1024 with scaler 8 gives (1024+4)/8 = 128, a difference of -5
                    // yields 123, and the result is scaled to 984.
                    coeffBlock[0] = predicted <= 0
                            ? coeffBlock[0]
                                + (predicted - (HeaderState.dcScaler >> 1)) / HeaderState.dcScaler
                            : coeffBlock[0]
                                + (predicted + (HeaderState.dcScaler >> 1)) / HeaderState.dcScaler;
                    coeffBlock[0] = coeffBlock[0] * HeaderState.dcScaler;
                    // The scaled DC is stored so that later blocks to the right and below can
                    // predict from it.
                    context[currentRow + 1][currentCol + 1] = coeffBlock[0];
                    int blockBit = 32 >> blockIndex;
                    // AC coefficients are read only when this block's coded-block bit is set.
                    if ((HeaderState.cbp & blockBit) != 0) {
                        // Position 0 holds the DC, so scanning starts at 1. Each step skips run
                        // zeros, places one level and moves past it, stopping on the last flag or
                        // when the position passes 63.
                        int position = 1;
                        do {
                            coeffResult = readCoefficient(data);
                            position += coeffResult[1];
                            if (position > 63)
                                break;
                            // The cast to short applies to the product before the shift by 3, and
                            // the scan position is mapped through zigzagScan to a row-major index.
                            coeffBlock[ZigzagTables.zigzagScan[position]] = (short)(coeffResult[2] * HeaderState.quant * ZigzagTables.intraQuantMatrix[position]) >> 3;
                            position++;
                        } while (coeffResult[0] == 0);
                    }
                    // row pass of the integer IDCT
                    for (int row = 0; row < 8; row++) {
                        int basePos2 = row << 3; // increment by 8
                        int x4, x6, x2, x1, x7, x5, x3;
                        // A row whose seven AC terms are all zero reduces to its DC, so the row is
                        // filled with DC<<3 to match the 8x scale the full path leaves; for
                        // example, DC 10 fills the row with 80.
                        if (((
                            x4 = coeffBlock[4 + basePos2]) |
                            (x6 = coeffBlock[6 + basePos2]) |
                            (x2 = coeffBlock[2 + basePos2]) |
                            (x1 = coeffBlock[1 + basePos2]) |
                            (x7 = coeffBlock[7 + basePos2]) |
                            (x5 = coeffBlock[5 + basePos2]) |
                            (x3 = coeffBlock[3 + basePos2])) == 0) {
                            int basePos3 = coeffBlock[0 + basePos2] << 3;
                            coeffBlock[7 + basePos2] =
                            coeffBlock[6 + basePos2] =
                            coeffBlock[5 + basePos2] =
                            coeffBlock[4 + basePos2] =
                            coeffBlock[3 + basePos2] =
                            coeffBlock[2 + basePos2] =
                            coeffBlock[1 + basePos2] =
                            coeffBlock[0 + basePos2] = basePos3;
                        } else {
                            // The full path works in fixed point: the DC and x4 are scaled by
                            // 2^11, 128 is added for rounding, and each output is shifted right by
                            // 8, leaving values at 8 times their exact scale. The integer
                            // constants are the transform's multipliers at that scale.
                            int basePos4 = (coeffBlock[0 + basePos2] << 11) + 128;
                            x4 <<= 11;
                            int basePos5 = 565 * (x1 + x7);
                            int basePos6 = basePos5 + 2276 * x1;
                            int basePos7 = basePos5 - 3406 * x7;
                            basePos5 = 2408 * (x5 + x3);
                            int basePos8 = basePos5 - 799 * x5;
                            int basePos9 = basePos5 - 4017 * x3;
                            basePos5 = basePos4 + x4;
                            x4 = basePos4 - x4;
                            basePos4 = 1108 * (x2 + x6);
                            int basePos10 = basePos4 - 3784 * x6;
                            int basePos11 = basePos4 + 1568 * x2;
                            basePos4 = basePos6 + basePos8;
                            x2 = basePos6 - basePos8;
                            basePos6 = basePos7 + basePos9;
                            int basePos12 = basePos7 - basePos9;
                            basePos8 = basePos5 + basePos11;
                            basePos5 -= basePos11;
                            basePos11 = x4 + basePos10;
                            x4 -= basePos10;
                            // Multiplying by 181 and shifting by 8, with 128 added for rounding,
                            // scales the two odd-part differences by 181/256.
                            basePos9 = 181 * (x2 + basePos12) + 128 >> 8;
                            x2 = 181 * (x2 - basePos12) + 128 >> 8;
                            coeffBlock[0 + basePos2] = basePos8 + basePos4 >> 8;
                            coeffBlock[1 + basePos2] = basePos11 + basePos9 >> 8;
                            coeffBlock[2 + basePos2] = x4 + x2 >> 8;
                            coeffBlock[3 + basePos2] = basePos5 + basePos6 >> 8;
                            coeffBlock[4 + basePos2] = basePos5 - basePos6 >> 8;
                            coeffBlock[5 + basePos2] = x4 - x2 >> 8;
                            coeffBlock[6 + basePos2] = basePos11 - basePos9 >> 8;
                            coeffBlock[7 + basePos2] = basePos8 - basePos4 >> 8;
                        }
                    }

                    // column pass of the integer IDCT, results clamped through clampTable
                    for (int col = 0; col < 8; col++) {
                        int basePos2 = col;
                        int x1, x2, x3, x4, x5, x6, x7;
                        // A column whose rows 1..7 are all zero takes (DC + 32) >> 6 in every row,
                        // removing the 8x row scale plus a further 8x with rounding. This path
                        // does not go through clampTable.
                        if (((
                            x1 = coeffBlock[32 + basePos2]) |
                            (x3 = coeffBlock[48 + basePos2]) |
                            (x5 = coeffBlock[16 + basePos2]) |
                            (x7 = coeffBlock[8 + basePos2]) |
                            (x6 = coeffBlock[56 + basePos2]) |
                            (x4 = coeffBlock[40 + basePos2]) |
                            (x2 = coeffBlock[24 + basePos2])) == 0) {
                            int basePos3 = coeffBlock[0 + basePos2] + 32 >> 6;
                            coeffBlock[56 + basePos2] =
                            coeffBlock[48 + basePos2] =
                            coeffBlock[40 + basePos2] =
                            coeffBlock[32 + basePos2] =
                            coeffBlock[24 + basePos2] =
                            coeffBlock[16 + basePos2] =
                            coeffBlock[8 + basePos2] =
                            coeffBlock[0 + basePos2] = basePos3;
                        } else {
                            // Row outputs are scaled by 2^8 with 8192 as the rounding term for the
                            // final shift by 14, and each odd-part product gets 4 added before its
                            // shift by 3.
                            int basePos5 = (coeffBlock[0 + basePos2] << 8) + 8192;
                            x1 <<= 8;
                            int basePos6 = 565 * (x7 + x6) + 4;
                            x7 = (basePos6 + 2276 * x7) >> 3;
                            x6 = (basePos6 - 3406 * x6) >> 3;
                            basePos6 = 2408 * (x4 + x2) + 4;
                            x4 = (basePos6 - 799 * x4) >> 3;
                            x2 = (basePos6 - 4017 * x2) >> 3;
                            basePos6 = basePos5 + x1;
                            x1 = basePos5 - x1;
                            basePos5 = 1108 * (x5 + x3) + 4;
                            x3 = (basePos5 - 3784 * x3) >> 3;
                            x5 = (basePos5 + 1568 * x5) >> 3;
                            basePos5 = x7 + x4;
                            x4 = x7 - x4;
                            x7 = x6 + x2;
                            x2 = x6 - x2;
                            int x8 = basePos6 + x5;
                            x5 = basePos6 - x5;
                            basePos6 = x1 + x3;
                            x3 = x1 - x3;
                            x6 = 181 * (x4 + x2) + 128 >> 8;
                            x4 = 181 * (x4 - x2) + 128 >> 8;
                            // Adding 512 turns the shifted result into a clampTable index, which
                            // limits it to -255..255.
                            coeffBlock[0 + basePos2] = clampTable[(x8 + basePos5 >> 14) + 512];
                            coeffBlock[8 + basePos2] = clampTable[(basePos6 + x6 >> 14) + 512];
                            coeffBlock[16 + basePos2] = clampTable[(x3 + x4 >> 14) + 512];
                            coeffBlock[24 + basePos2] = clampTable[(x5 + x7 >> 14) + 512];
                            coeffBlock[32 + basePos2] = clampTable[(x5 - x7 >> 14) + 512];
                            coeffBlock[40 + basePos2] = clampTable[(x3 - x4 >> 14) + 512];
                            coeffBlock[48 + basePos2] = clampTable[(basePos6 - x6 >> 14) + 512];
                            coeffBlock[56 + basePos2] = clampTable[(x8 - basePos5 >> 14) + 512];
                        }
                    }

                    int planeIndex;
                    short plane[];
                    // Blocks 4 and 5 map to plane indexes 1 and 2 (the Cb and Cr planes), and
                    // blocks 0..3 map to the luma plane.
                    if (blockIndex >= 4)
                        planeIndex = (blockIndex & 1) + 1;
                    else
                        planeIndex = 0;
                    int nextBlock = 0;
                    if (planeIndex == 0) {
                        // Luma blocks 2 and 3 start 8 rows lower, and blocks 1 and 3 start 8
                        // columns to the right. For example, width 176, mbX 1, mbY 0 and block 3
                        // start at 176*8 + 16 + 8 = 1432. currentCol is reused as the stride gap:
                        // the width minus the 8 samples just written.
                        currentRow = HeaderState.width * ((HeaderState.mbY << 4) + ((blockIndex & 2) << 2)) + (HeaderState.mbX << 4) + ((blockIndex & 1) << 3);
                        currentCol = HeaderState.width - 8;
                        plane = lumaPlane;
                    } else {
                        // Each chroma block covers its macroblock's whole 8x8 chroma area, with
                        // chromaWidth as the row stride.
                        currentRow = chromaWidth * (HeaderState.mbY << 3) + (HeaderState.mbX << 3);
                        currentCol = chromaWidth - 8;
                        if (planeIndex == 1)
                            plane = cbPlane;
                        else
                            plane = crPlane;
                    }
                    // The outer loop walks the block's rows and the inner loop its columns. Values
                    // are clamped to 0..255 as they are stored, which also covers results from the
                    // column shortcut that skipped clampTable.
                    for (int x = 0; x < 8; x++) {
                        for (int y = 0; y < 8; y++) {
                            if (coeffBlock[nextBlock] > 255)
                                plane[currentRow] = 255;
                            else if (coeffBlock[nextBlock] < 0)
                                plane[currentRow] = 0;
                            else
                                plane[currentRow] = (short) coeffBlock[nextBlock];
                            nextBlock++;
                            currentRow++;
                        }
                        // Jumps from the end of this block row to the start of the next row in the
                        // plane.
                        currentRow += currentCol;
                    }
                    blockIndex++;
                }
            }
            HeaderState.mbY++;
        }
    }

    /**
     * Reads a luma DC size. If the 11 peeked bits start with k zeros and then a one, for k from 10
     * down to 3, k+1 bits are consumed and the size is k+2; for example, ten zeros and a one give
     * size 12. Shorter codes fall through to escapeTable, indexed by the top three bits: 001 gives
     * size 4 over 3 bits, and 11x gives size 1 over 2 bits.
     */
    private static int readLumaCategory(byte data[]) {
        long codeIndex = BitReader.peekBits(11, data);
        for (int i = 11; i > 3; i--) {
            if (codeIndex == 1L) {
                BitReader.skipBits(i);
                return i + 1;
            }
            codeIndex >>= 1;
        }
        BitReader.skipBits(escapeTable[(int)codeIndex][1]);
        return escapeTable[(int)codeIndex][0];
    }

    /**
     * Reads a chroma DC size. If the 12 peeked bits start with k zeros and then a one, for k from
     * 11 down to 2, k+1 bits are consumed and the size is k+1; for example, 001 gives 3. Otherwise
     * two bits are read and subtracted from 3, so 01 gives 2, 10 gives 1 and 11 gives 0.
     */
    private static int readChromaCategory(byte data[]) {
        long codeIndex = BitReader.peekBits(12, data);
        for (int i = 12; i > 2; i--) {
            if (codeIndex == 1L) {
                BitReader.skipBits(i);
                return i;
            }
            codeIndex >>= 1;
        }
        return 3 - BitReader.readBits(2, data);
    }

    // Returns {last, run, level}; all -1 when no valid code is found
    private static int[] readCoefficient(byte data[]) {
        // The value of the 12 peeked bits selects the table. Values from 512 index the short table
        // by their top 7 bits minus 16, values from 128 index the medium table by their top 10
        // bits minus 32, values from 8 index the long table directly minus 8, and values below 8
        // match no code. The shared coeffResult array is returned, so a caller must read it before
        // the next call.
        long peekedVal;
        if ((peekedVal = BitReader.peekBits(12, data)) >= 512L)
            activeCode = ZigzagTables.acTableShort[(int)((peekedVal >> 5) - 16L)];
        else if (peekedVal >= 128L)
            activeCode = ZigzagTables.acTableMedium[(int)((peekedVal >> 2) - 32L)];
        else if (peekedVal < 8L) {
            coeffResult[0] =
            coeffResult[1] =
            coeffResult[2] = -1;
            return coeffResult;
        } else
            activeCode = ZigzagTables.acTableLong[(int)((peekedVal >> 0) - 8L)];

        BitReader.skipBits(activeCode[1]);
        // Each table entry packs last in bit 12, run in bits 6..11 and level in bits 0..5, with
        // the code length in element 1; the packed value 7167 marks an escape. Every non-escape
        // code is followed by a sign bit, where 1 means negative.
        if (activeCode[0] != 7167) {
            coeffResult[1] = activeCode[0] >> 6 & 63;
            coeffResult[2] = activeCode[0] & 63;
            coeffResult[0] = activeCode[0] >> 12 & 1;
            coeffResult[2] = BitReader.readBits(1, data) == 0
                    ? coeffResult[2]
                    : -coeffResult[2];
        } else {

            // The two bits after an escape select one of three forms: 11 for fixed-length fields,
            // 0x for a code whose level is raised, and 10 for a code whose run is raised.
            peekedVal = BitReader.peekBits(2, data);
            switch ((int)peekedVal) {
            // Fixed-length form: one last bit, a six-bit run, a skipped bit, a twelve-bit
            // two's-complement level and another skipped bit. For example, level bits 0xFFF
            // sign-extend to -1.
            case 3:
                BitReader.skipBits(2);
                coeffResult[0] = BitReader.readBits(1, data);
                coeffResult[1] = BitReader.readBits(6, data);
                BitReader.skipBits(1);
                coeffResult[2] = BitReader.readBits(12, data);
                BitReader.skipBits(1);
                coeffResult[2] = (coeffResult[2] & 0x800) == 0
                                     ? coeffResult[2]
                                     : (coeffResult[2] | 0xfffff000);
                break;

            case 0:
            case 1:
                // Only one bit is consumed because the second peeked bit is already the start of
                // the following code.
                BitReader.skipBits(1);
                if ((peekedVal = BitReader.peekBits(12, data)) >= 512L)
                    activeCode = ZigzagTables.acTableShort[(int)((peekedVal >> 5) - 16L)];
                else if (peekedVal >= 128L)
                    activeCode = ZigzagTables.acTableMedium[(int)((peekedVal >> 2) - 32L)];
                else if (peekedVal < 8L) {
                    coeffResult[2] = -1;
                    coeffResult[1] = -1;
                    coeffResult[0] = -1;
                    return coeffResult;
                } else
                    activeCode = ZigzagTables.acTableLong[(int)((peekedVal >> 0) - 8L)];
                BitReader.skipBits(activeCode[1]);
                coeffResult[1] = activeCode[0] >> 6 & 63;
                coeffResult[2] = activeCode[0] & 63;
                coeffResult[0] = activeCode[0] >> 12 & 1;
                // The level is raised by a bound that depends on last and run, so a short code can
                // reach larger levels; for example, last 0, run 1 and level 2 becomes level 12
                // before its sign is read.
                int maxLevel;
                if (coeffResult[0] == 0) {
                    if (coeffResult[1] == 0)
                        maxLevel = 27;
                    else if (coeffResult[1] == 1)
                        maxLevel = 10;
                    else if (coeffResult[1] == 2)
                        maxLevel = 5;
                    else if (coeffResult[1] == 3)
                        maxLevel = 4;
                    else if (coeffResult[1] <= 7)
                        maxLevel = 3;
                    else if (coeffResult[1] <= 9)
                        maxLevel = 2;
                    else if (coeffResult[1] <= 14)
                        maxLevel = 1;
                    else
                        maxLevel = 0;
                } else if (coeffResult[1] == 0)
                    maxLevel = 8;
                else if (coeffResult[1] == 1)
                    maxLevel = 3;
                else if (coeffResult[1] <= 6)
                    maxLevel = 2;
                else if (coeffResult[1] <= 20)
                    maxLevel = 1;
                else
                    maxLevel = 0;
                coeffResult[2] += maxLevel;
                coeffResult[2] = BitReader.readBits(1, data) == 0
                        ? coeffResult[2]
                        : -coeffResult[2];
                break;

            case 2:
                BitReader.skipBits(2);
                if ((peekedVal = BitReader.peekBits(12, data)) >= 512L)
                    activeCode = ZigzagTables.acTableShort[(int)((peekedVal >> 5) - 16L)];
                else if (peekedVal >= 128L)
                    activeCode = ZigzagTables.acTableMedium[(int)((peekedVal >> 2) - 32L)];
                else if (peekedVal < 8L) {
                    coeffResult[2] = -1;
                    coeffResult[0] = -1;
                    coeffResult[1] = -1;
                    return coeffResult;
                } else
                    activeCode = ZigzagTables.acTableLong[(int)((peekedVal >> 0) - 8L)];
                BitReader.skipBits(activeCode[1]);
                coeffResult[1] = activeCode[0] >> 6 & 63;
                coeffResult[2] = activeCode[0] & 63;
                coeffResult[0] = activeCode[0] >> 12 & 1;
                // The run is raised by a bound that depends on last and level, plus one; for
                // example, last 0, level 1 and run 3 becomes run 3 + 14 + 1 = 18.
                int maxRun;
                if (coeffResult[0] == 0) {
                    if (coeffResult[2] == 1)
                        maxRun = 14;
                    else if (coeffResult[2] == 2)
                        maxRun = 9;
                    else if (coeffResult[2] == 3)
                        maxRun = 7;
                    else if (coeffResult[2] == 4)
                        maxRun = 3;
                    else if (coeffResult[2] == 5)
                        maxRun = 2;
                    else if (coeffResult[2] <= 10)
                        maxRun = 1;
                    else if (coeffResult[2] <= 27)
                        maxRun = 0;
                    else
                        maxRun = 0;
                } else if (coeffResult[2] == 1)
                    maxRun = 20;
                else if (coeffResult[2] == 2)
                    maxRun = 6;
                else if (coeffResult[2] == 3)
                    maxRun = 1;
                else if (coeffResult[2] <= 8)
                    maxRun = 0;
                else
                    maxRun = 0;
                coeffResult[1] = coeffResult[1] + maxRun + 1;
                coeffResult[2] = BitReader.readBits(1, data) == 0
                        ? coeffResult[2]
                        : -coeffResult[2];
                break;
            }
        }
        return coeffResult;
    }

    /**
     * Converts every pixel, with each chroma sample shared by two horizontal neighbours on two
     * rows, so argb needs width*height entries. Each luma value is shifted into 16.16 fixed point,
     * combined with chroma products and an offset, shifted back and clipped through clipTable at
     * offset 384. Alpha is 0xff, blue lands in bits 16..23 and red in the low byte.
     */
    public final void toArgbFull(int[] argb) {
        int dstIdx = 0;
        for (int row = 0; row < HeaderState.height; row++) {
            int chromaIdx = row / 2 * chromaWidth;
            int lumaIdx = row * HeaderState.width;
            int col = 0;
            while (col < chromaWidth) {
                int l = lumaPlane[lumaIdx++] << 16;
                int r = l + 116130 * cbPlane[chromaIdx] - 14864613 >> 16;
                int g = l - 22554 * cbPlane[chromaIdx] - 46802 * crPlane[chromaIdx] + 8877496 >> 16;
                int b = l + 91881 * crPlane[chromaIdx] - 11760828 >> 16;
                argb[dstIdx++] =
                    0xff000000 |
                    ZigzagTables.clipTable[384 + b] << 16 |
                    ZigzagTables.clipTable[384 + g] << 8  |
                    ZigzagTables.clipTable[384 + r];
                l = lumaPlane[lumaIdx++] << 16;
                r = l + 116130 * cbPlane[chromaIdx] - 14864613 >> 16;
                g = l - 22554 * cbPlane[chromaIdx] - 46802 * crPlane[chromaIdx] + 8877496 >> 16;
                b = l + 91881 * crPlane[chromaIdx] - 11760828 >> 16;
                argb[dstIdx++] =
                    0xff000000 |
                    ZigzagTables.clipTable[384 + b] << 16 |
                    ZigzagTables.clipTable[384 + g] << 8  |
                    ZigzagTables.clipTable[384 + r];
                col++;
                chromaIdx++;
            }
        }
    }

    /**
     * Takes every other row and every other luma sample, one per chroma sample, so argb needs
     * (width/2)*(height/2) entries; for example, 176x144 needs 88*72 = 6336.
     */
    public final void toArgbQuarter(int[] argb) {
        int dstIdx = 0;
        for (int row = 0; row < HeaderState.height; row += 2) {
            int chromaIdx = row / 2 * chromaWidth;
            int lumaIdx = row * HeaderState.width;
            int col = 0;
            while (col < chromaWidth) {
                int l = lumaPlane[lumaIdx++] << 16;
                int r = l + 116130 * cbPlane[chromaIdx] - 14864613 >> 16;
                int g = l - 22554 * cbPlane[chromaIdx] - 46802 * crPlane[chromaIdx] + 8877496 >> 16;
                // chromaIdx advances inside the blue term because each output pixel consumes one
                // chroma sample; lumaIdx then skips the second luma sample of the pair.
                int b = l + 91881 * crPlane[chromaIdx++] - 11760828 >> 16;
                argb[dstIdx++] =
                    0xff000000 |
                    ZigzagTables.clipTable[384 + b] << 16 |
                    ZigzagTables.clipTable[384 + g] << 8  |
                    ZigzagTables.clipTable[384 + r];
                lumaIdx++;
                col++;
            }
        }
    }

    /**
     * Takes every other row but every luma sample within it, so argb needs width*(height/2)
     * entries.
     */
    public final void toArgbDoubled(int[] argb) {
        int dstIdx = 0;
        for (int row = 0; row < HeaderState.height; row += 2) {
            int chromaIdx = row / 2 * chromaWidth;
            int lumaIdx = row * HeaderState.width;
            int col = 0;
            while (col < chromaWidth) {
                int l = lumaPlane[lumaIdx++] << 16;
                int r = l + 116130 * cbPlane[chromaIdx] - 14864613 >> 16;
                int g = l - 22554 * cbPlane[chromaIdx] - 46802 * crPlane[chromaIdx] + 8877496 >> 16;
                int b = l + 91881 * crPlane[chromaIdx] - 11760828 >> 16;
                argb[dstIdx++] =
                    0xff000000 |
                    ZigzagTables.clipTable[384 + b] << 16 |
                    ZigzagTables.clipTable[384 + g] << 8  |
                    ZigzagTables.clipTable[384 + r];
                l = lumaPlane[lumaIdx++] << 16;
                r = l + 116130 * cbPlane[chromaIdx] - 14864613 >> 16;
                g = l - 22554 * cbPlane[chromaIdx] - 46802 * crPlane[chromaIdx] + 8877496 >> 16;
                b = l + 91881 * crPlane[chromaIdx] - 11760828 >> 16;
                argb[dstIdx++] =
                    0xff000000 |
                    ZigzagTables.clipTable[384 + b] << 16 |
                    ZigzagTables.clipTable[384 + g] << 8  |
                    ZigzagTables.clipTable[384 + r];
                col++;
                chromaIdx++;
            }
        }
    }

    /**
     * Takes every row but only every other luma sample, so argb needs (width/2)*height entries.
     */
    public final void toArgbHalfWidth(int[] argb) {
        int dstIdx = 0;
        for (int row = 0; row < HeaderState.height; row++) {
            int chromaIdx = row / 2 * chromaWidth;
            int lumaIdx = row * HeaderState.width;
            int col = 0;
            while (col < chromaWidth) {
                int l = lumaPlane[lumaIdx++] << 16;
                int r = l + 116130 * cbPlane[chromaIdx] - 14864613 >> 16;
                int g = l - 22554 * cbPlane[chromaIdx] - 46802 * crPlane[chromaIdx] + 8877496 >> 16;
                int b = l + 91881 * crPlane[chromaIdx++] - 11760828 >> 16;
                argb[dstIdx++] =
                    0xff000000 |
                    ZigzagTables.clipTable[384 + b] << 16 |
                    ZigzagTables.clipTable[384 + g] << 8  |
                    ZigzagTables.clipTable[384 + r];
                lumaIdx++;
                col++;
            }
        }
    }

    /**
     * Reads the static height in HeaderState, so all instances report the same size.
     */
    public static int getHeight() {
        return HeaderState.height;
    }

    public static int getWidth() {
        return HeaderState.width;
    }

    /**
     * Half the luma width, set by allocateBuffers and used as the row stride of both chroma
     * planes.
     */
    int                    chromaWidth;
    int                    chromaHeight;
    
    /**
     * Reconstructed, scaled DC values of luma blocks, one cell per block offset by a border row
     * and column; being static, the grid is shared by every instance.
     */
    static int[][]         lumaContext               = new int[73][91];
    
    /**
     * Samples in 0..255, stored row by row with width samples per row; the chroma planes are half
     * size in each direction.
     */
    short                  lumaPlane[];

    short                  cbPlane[];

    short                  crPlane[];

    static int[][][]       chromaContext             = new int[2][37][46];

    /**
     * Refers to the table row last chosen by readCoefficient; it is reassigned to that row rather
     * than filled.
     */
    static short           activeCode[]              = new short[2];

    /**
     * Holds {last, run, level} of the latest coefficient and is handed to callers by reference.
     */
    static int             coeffResult[]             = new int[3];

    /**
     * DC scaler for luma blocks, indexed by the current quant.
     */
    static int             lumaQuantDivisors[]       = {
        8, 8, 8, 8, 8, 10, 12, 14, 16, 17,
        18, 19, 20, 21, 22, 23, 24, 25, 26, 27,
        28, 29, 30, 31, 32, 34, 36, 38, 40, 42,
        44, 46
    };

    static int             chromaQuantDivisors[]     = {
        8, 8, 8, 8, 8, 9, 9, 10, 10, 11,
        11, 12, 12, 13, 13, 14, 14, 15, 15, 16,
        16, 17, 17, 18, 18, 19, 20, 21, 22, 23,
        24, 25
    };

    /**
     * bitMasks[n] is 2^n - 1, the all-ones value of n bits used to negate a DC value of that size.
     */
    static int             bitMasks[]                = {
        0, 1, 3, 7, 15, 31, 63, 127, 255, 511,
        1023, 2047, 4095
    };

    /**
     * Column and row offsets of luma blocks 0..3 in the 2x2 grid; the entries for blocks 4 and 5
     * are never read.
     */
    static int             blockOffsetX[]            = {
        0, 1, 0, 1, 0, 0
    };

    static int             blockOffsetY[]            = {
        0, 0, 1, 1, 0, 0
    };

    /**
     * The 8x8 block in row-major order, holding dequantized coefficients and then the transform
     * output.
     */
    static int             coeffBlock[]              = new int[64];

    /**
     * Rows of {size, code length} for luma DC codes too short for the leading-zero loop, indexed
     * by the top three peeked bits.
     */
    private static final int    escapeTable[][] = {
        {0, 0}, {4, 3}, {3, 3}, {0, 3},
        {2, 2}, {2, 2}, {1, 2}, {1, 2}
    };
}

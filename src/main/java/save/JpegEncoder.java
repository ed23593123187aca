/*
 * Encodes an MIDP Image as a JPEG byte array in memory. The constructor records the image size and
 * creates a FrameInfo, a DctQuantizer for the given quality and a HuffmanEncoder. encode writes
 * the header segments, then the entropy-coded scan, then the end marker into one
 * ByteArrayOutputStream and returns its contents. The stream is created in the constructor and
 * never reset, so a second call to encode appends a whole new image after the first.
 */
package save;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

public final class JpegEncoder {
    ByteArrayOutputStream outputStream;
    FrameInfo frameInfo;
    HuffmanEncoder huffman;
    DctQuantizer dct;
    int width;
    int height;
    int quality;
    /**
     * Maps each zigzag position to a row-major index inside an 8x8 block. writeHeaders uses it to
     * write the quantisation tables in zigzag order.
     */
    public static final int[] zigzagOrder = {
        0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
        12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
        35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
        58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63};

    public JpegEncoder(Image image, int quality) {
        this.quality = quality;
        this.width = image.getWidth();
        this.height = image.getHeight();
        this.frameInfo = new FrameInfo(image);
        this.dct = new DctQuantizer(quality);
        this.huffman = new HuffmanEncoder();
        this.outputStream = new ByteArrayOutputStream();
    }

    public final byte[] encode() {
        writeHeaders(this.outputStream);
        writeScan(this.outputStream);
        writeEndMarker(this.outputStream);
        return this.outputStream.toByteArray();
    }

    /**
     * Walks the image in 8x8 block positions. For each component it copies horizontalSamples by
     * verticalSamples sub-blocks out of that component's plane. It runs each sub-block through the
     * DCT and quantiser and Huffman-codes it against the previous DC value of the same component.
     */
    private void writeScan(ByteArrayOutputStream stream) {
        float[][] block = new float[8][8];
        double[][] dctBlock = null;
        int[] quantBlock = null;
        // One running DC predictor per component, starting at zero, so the first block of each
        // component is coded against 0.
        int[] dcValues = new int[this.frameInfo.componentCount];
        int rows = this.height;
        // Rounds up to a multiple of 8; for example, a height of 100 gives floor(12.5) + 1 = 13,
        // times 8 = 104.
        if (this.height % 8 != 0) {
            rows = ((int) (Math.floor((double) this.height / 8.0d) + 1.0d)) * 8;
        }
        int cols = this.width;
        if (this.width % 8 != 0) {
            cols = ((int) (Math.floor((double) this.width / 8.0d) + 1.0d)) * 8;
        }
        for (int i = 0; i < this.frameInfo.componentCount; i++) {
            rows = Math.min(rows, this.frameInfo.componentHeights[i]);
            cols = Math.min(cols, this.frameInfo.componentWidths[i]);
        }
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int x = col * 8;
                int y = row * 8;
                for (int comp = 0; comp < this.frameInfo.componentCount; comp++) {
                    float[][] plane = (float[][]) this.frameInfo.blocks[comp];
                    for (int v = 0; v < this.frameInfo.verticalSamples[comp]; v++) {
                        for (int h = 0; h < this.frameInfo.horizontalSamples[comp]; h++) {
                            int bx = h * 8;
                            int by = v * 8;
                            for (int j = 0; j < 8; j++) {
                                for (int k = 0; k < 8; k++) {
                                    block[j][k] = plane[y + by + j][x + bx + k];
                                }
                            }
                            dctBlock = this.dct.forwardDct(block);
                            // Each component uses the quantisation table selected by its
                            // quantTableIndex entry; the same indexes are written into the frame
                            // header.
                            quantBlock = this.dct.quantize(dctBlock, this.frameInfo.quantTableIndex[comp]);
                            this.huffman.encodeBlock(stream, quantBlock, dcValues[comp],
                                    this.frameInfo.dcTableIndex[comp], this.frameInfo.acTableIndex[comp]);
                            // Stored after encoding so that the next block of this component is
                            // coded relative to this DC coefficient.
                            dcValues[comp] = quantBlock[0];
                        }
                    }
                }
            }
        }
        // Called once after the last block and before writeEndMarker, so that the Huffman encoder
        // can write out what it still holds ahead of the end marker.
        this.huffman.flush(stream);
    }

    private void writeEndMarker(ByteArrayOutputStream stream) {
        writeMarker(new byte[]{-1, -39}, stream);
    }

    /**
     * Writes, in order, the start marker and the JFIF application, comment, quantisation-table,
     * frame-header, Huffman-table and scan-header segments. Every segment array is laid out as a
     * two-byte marker, a two-byte big-endian length, then the payload, and writeSegment relies on
     * that length.
     */
    private void writeHeaders(ByteArrayOutputStream stream) {
        int comLength;
        writeMarker(new byte[]{-1, -40}, stream);
        // Fixed 18-byte segment whose length field of 16 counts every byte after the two marker
        // bytes.
        byte[] jfif = new byte[18];
        jfif[0] = -1;
        jfif[1] = -32;
        jfif[2] = 0;
        jfif[3] = 16;
        jfif[4] = 74;
        jfif[5] = 70;
        jfif[6] = 73;
        jfif[7] = 70;
        jfif[8] = 0;
        jfif[9] = 1;
        jfif[10] = 0;
        jfif[11] = 0;
        jfif[12] = 0;
        jfif[13] = 1;
        jfif[14] = 0;
        jfif[15] = 1;
        jfif[16] = 0;
        jfif[17] = 0;
        writeSegment(jfif, stream);
        byte[] comData = null;
        String comStr = null;
        comStr = this.frameInfo.buildComment();
        comLength = comStr.length();
        // The segment is four bytes of marker and length followed by the comment text.
        comData = new byte[comLength + 4];
        comData[0] = -1;
        comData[1] = -2;
        // the length counts its own two bytes
        comData[2] = (byte) (((comLength + 2) >> 8) & 255);
        comData[3] = (byte) ((comLength + 2) & 255);
        System.arraycopy(this.frameInfo.comment.getBytes(), 0, comData, 4, this.frameInfo.comment.length());
        writeSegment(comData, stream);
        // Two tables, each one id byte plus 64 one-byte entries, after the 4-byte marker and
        // length: 134 bytes in all. The length field is 132, which is the -124 below read as
        // unsigned.
        int dqtLength = 128 + 2 + 4;
        byte[] dqt = new byte[dqtLength];
        dqt[0] = -1;
        dqt[1] = -37;
        dqt[2] = 0;
        dqt[3] = -124;
        int pos = 4;
        for (int i = 0; i < 2; i++) {
            // Id byte for table i; each table value is then cast to a single byte.
            dqt[pos] = (byte) (i + 0);
            pos++;
            int[] qt = (int[]) this.dct.quantTables[i];
            for (int j = 0; j < 64; j++) {
                dqt[pos] = (byte) qt[zigzagOrder[j]];
                pos++;
            }
        }
        writeSegment(dqt, stream);
        // The 19 bytes hold the marker, the length 17, the six bytes of precision, height, width
        // and count, and three 3-byte component entries.
        byte[] nhdr = new byte[19];
        nhdr[0] = -1;
        nhdr[1] = -64;
        nhdr[2] = 0;
        nhdr[3] = 17;
        nhdr[4] = (byte) this.frameInfo.precision;
        nhdr[5] = (byte) ((this.frameInfo.imageHeight >> 8) & 255);
        nhdr[6] = (byte) (this.frameInfo.imageHeight & 255);
        nhdr[7] = (byte) ((this.frameInfo.imageWidth >> 8) & 255);
        nhdr[8] = (byte) (this.frameInfo.imageWidth & 255);
        nhdr[9] = (byte) this.frameInfo.componentCount;
        int pos2 = 10;
        for (int i2 = 0; i2 < nhdr[9]; i2++) {
            nhdr[pos2] = (byte) this.frameInfo.componentIds[i2];
            // Horizontal sampling factor in the high nibble and vertical in the low; for example,
            // 2 and 1 give 0x21.
            nhdr[pos2 + 1] = (byte) ((this.frameInfo.horizontalSamples[i2] << 4) + this.frameInfo.verticalSamples[i2]);
            nhdr[pos2 + 2] = (byte) this.frameInfo.quantTableIndex[i2];
            pos2 += 3;
        }
        writeSegment(nhdr, stream);
        // The four Huffman tables are appended one after another into a single DHT segment.
        int dhtLength = 4;
        // dhtLength counts every byte so far, including the 4-byte marker and length.
        // previousDhtLength is the size of dhtSegment before the current table, so dhtLength minus
        // previousDhtLength indexes the 17-byte table header from 0.
        int previousDhtLength = 4;
        byte[] dht = new byte[17];
        byte[] dhtSegment = new byte[4];
        dhtSegment[0] = -1;
        dhtSegment[1] = -60;
        for (int table = 0; table < 4; table++) {
            int dhtDataLength = 0;
            // The first header byte comes from tableHeaders. The next 16 are code counts per
            // length, and their sum is the number of symbols that follow.
            dht[dhtLength++ - previousDhtLength] = (byte) ((int[]) this.huffman.tableHeaders.elementAt(table))[0];
            for (int i3 = 1; i3 < 17; i3++) {
                int symCount = ((int[]) this.huffman.tableHeaders.elementAt(table))[i3];
                dht[dhtLength++ - previousDhtLength] = (byte) symCount;
                dhtDataLength += symCount;
            }
            int dhtEntryStart = dhtLength;
            byte[] dhtEntry = new byte[dhtDataLength];
            for (int i4 = 0; i4 < dhtDataLength; i4++) {
                dhtEntry[dhtLength++ - dhtEntryStart] = (byte) ((int[]) this.huffman.tableSymbols.elementAt(table))[i4];
            }
            // Each pass grows dhtSegment by copying the old segment, then the 17 header bytes,
            // then the symbols. For example, a first table with 12 symbols takes it from 4 to 33
            // bytes.
            byte[] newDht = new byte[dhtLength];
            System.arraycopy(dhtSegment, 0, newDht, 0, previousDhtLength);
            System.arraycopy(dht, 0, newDht, previousDhtLength, 17);
            System.arraycopy(dhtEntry, 0, newDht, previousDhtLength + 17, dhtDataLength);
            dhtSegment = newDht;
            previousDhtLength = dhtLength;
        }
        // The length excludes the two marker bytes, so it can only be filled in once all four
        // tables are appended.
        dhtSegment[2] = (byte) (((dhtLength - 2) >> 8) & 255);
        dhtSegment[3] = (byte) ((dhtLength - 2) & 255);
        writeSegment(dhtSegment, stream);
        // The 14 bytes hold the marker, a length of 12 (two length bytes, the count, two bytes per
        // component for three components, and three trailing bytes), then the payload.
        byte[] sosHdr = new byte[14];
        sosHdr[0] = -1;
        sosHdr[1] = -38;
        sosHdr[2] = 0;
        sosHdr[3] = 12;
        sosHdr[4] = (byte) this.frameInfo.componentCount;
        int pos3 = 5;
        for (int i5 = 0; i5 < sosHdr[4]; i5++) {
            sosHdr[pos3++] = (byte) this.frameInfo.componentIds[i5];
            // DC table index in the high nibble, AC table index in the low.
            sosHdr[pos3++] = (byte) ((this.frameInfo.dcTableIndex[i5] << 4) + this.frameInfo.acTableIndex[i5]);
        }
        sosHdr[pos3++] = (byte) this.frameInfo.spectralStart;
        sosHdr[pos3++] = (byte) this.frameInfo.spectralEnd;
        // Successive-approximation high value in the upper nibble, low value in the lower.
        sosHdr[pos3] = (byte) ((this.frameInfo.successiveHigh << 4) + this.frameInfo.successiveLow);
        writeSegment(sosHdr, stream);
    }

    /**
     * Writes only the first two bytes of the array; any exception is dropped.
     */
    private static void writeMarker(byte[] sigBytes, ByteArrayOutputStream stream) {
        try {
            stream.write(sigBytes, 0, 2);
        } catch (Exception e) {
        }
    }

    private static void writeSegment(byte[] segment, ByteArrayOutputStream stream) {
        try {
            // The byte count is the segment's own big-endian length at offsets 2 and 3 plus the
            // two marker bytes; for example, the frame header's 17 writes 19 bytes.
            stream.write(segment, 0, ((segment[2] & 255) << 8) + (segment[3] & 255) + 2);
        } catch (Exception e) {
            System.out.println("IO Error: " + e.getMessage());
        }
    }
}

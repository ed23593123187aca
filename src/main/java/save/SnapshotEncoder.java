/*
 * Turns ARGB pixels into file bytes. For a bitmap it writes a 14-byte file header from
 * BmpFileHeader, then a 40-byte info header written little-endian, then the pixel rows. Any other
 * format goes through an Image to JpegEncoder.
 */
package save;

import javax.microedition.lcdui.Image;

/**
 * Encodes a snapshot for the record store: format 1 is a 24-bit BMP, any other a JPEG.
 */
public final class SnapshotEncoder {

    public static byte[] encode(int[] argb, int width, int height, int format) {
        if (format != 1) {
            return new JpegEncoder(Image.createRGBImage(argb, width, height, false), 80).encode();
        }
        // rows are padded to whole 4 bytes and stored bottom-up
        int rowSize = (width * 3 + 3) / 4 * 4;
        BmpFileHeader header = new BmpFileHeader();
        // The 54 bytes are the two headers. For example, width 10 gives 30 bytes per row, padded
        // to 32, so height 5 makes 54 + 160 = 214 bytes.
        header.fileSize = 54 + rowSize * height;
        byte[] data = new byte[header.fileSize];
        System.arraycopy(header.toBytes(), 0, data, 0, 14);
        writeInt(data, 14, 40);
        writeInt(data, 18, width);
        writeInt(data, 22, height);
        // Planes go in the low half and 24 bits per pixel in the high half; the compression field
        // stays zero.
        writeInt(data, 26, 1 | 24 << 16);
        writeInt(data, 34, rowSize * height);
        writeInt(data, 38, 2835);
        writeInt(data, 42, 2835);
        for (int y = 0; y < height; y++) {
            int pos = 54 + (height - 1 - y) * rowSize;
            for (int x = 0; x < width; x++) {
                int pixel = argb[y * width + x];
                // Bytes go blue, green, red; the alpha byte is dropped.
                data[pos++] = (byte) pixel;
                data[pos++] = (byte) (pixel >> 8);
                data[pos++] = (byte) (pixel >> 16);
            }
        }
        return data;
    }

    private static void writeInt(byte[] data, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            data[offset + i] = (byte) (value >> (8 * i));
        }
    }
}

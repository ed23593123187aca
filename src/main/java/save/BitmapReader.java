/*
 * Header fields are read little-endian at offsets 10 (pixel data offset), 18 (width) and 22
 * (height); pixels are stored B, G, R with each row padded to a multiple of 4 bytes. The result is
 * row-major, top row first, fully opaque.
 */
package save;

/**
 * Reads an uncompressed 24-bit BMP into ARGB pixels.
 */
public final class BitmapReader {
    private int[] pixels;
    private int width;
    private int height;

    public BitmapReader(byte[] data) {
        int offset = readInt(data, 10);
        width = readInt(data, 18);
        height = readInt(data, 22);
        // a negative height marks rows stored top-down
        boolean bottomUp = height > 0;
        height = Math.abs(height);
        // Example: width 5 needs 15 bytes, padded to 16.
        int rowSize = (width * 3 + 3) / 4 * 4;
        pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // A bottom-up file stores the top row last, so row y is read from height-1-y.
            int pos = offset + (bottomUp ? height - 1 - y : y) * rowSize;
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = 0xFF000000 | (data[pos + 2] & 0xFF) << 16
                        | (data[pos + 1] & 0xFF) << 8 | (data[pos] & 0xFF);
                pos += 3;
            }
        }
    }

    public int[] getPixels() {
        return pixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private static int readInt(byte[] data, int offset) {
        // The top byte is not masked, so it sign-extends and a negative height stays negative.
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8
                | (data[offset + 2] & 0xFF) << 16 | data[offset + 3] << 24;
    }
}

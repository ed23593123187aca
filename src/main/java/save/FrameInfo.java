/*
 * Converts an image into full-resolution Y, Cb and Cr float planes and carries the baseline frame
 * and scan parameters the encoder writes. Y uses quantisation and Huffman table 0, and both chroma
 * components share table 1. The scan covers coefficients 0 to 63 with no successive approximation.
 * The comment text is stored here too.
 */
package save;

import javax.microedition.lcdui.Image;

/**
 * The picture as Y, Cb and Cr planes sampled 1x1, each padded to whole 8x8 blocks by repeating
 * its last row and column.
 */
final class FrameInfo {
    String comment = "DVRMobileView snapshot";
    int imageWidth;
    int imageHeight;
    int precision = 8;
    int componentCount = 3;
    int[] componentIds = {1, 2, 3};
    int[] horizontalSamples = {1, 1, 1};
    int[] verticalSamples = {1, 1, 1};
    int[] quantTableIndex = {0, 1, 1};
    int[] dcTableIndex = {0, 1, 1};
    int[] acTableIndex = {0, 1, 1};
    /** Blocks across and down of each component. */
    int[] componentWidths = new int[3];
    int[] componentHeights = new int[3];
    /**
     * Each entry is a whole float plane of rows*8 by cols*8 samples indexed [y][x], not a list of
     * blocks.
     */
    Object[] blocks = new Object[3];
    int spectralStart = 0;
    int spectralEnd = 63;
    int successiveHigh = 0;
    int successiveLow = 0;

    FrameInfo(Image image) {
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();
        int[] argb = new int[imageWidth * imageHeight];
        image.getRGB(argb, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        // Example: width 100 gives 13 blocks, so 104 columns, where columns 100 to 103 repeat
        // column 99.
        int cols = (imageWidth + 7) / 8;
        int rows = (imageHeight + 7) / 8;
        float[][][] planes = new float[3][rows * 8][cols * 8];
        for (int y = 0; y < rows * 8; y++) {
            for (int x = 0; x < cols * 8; x++) {
                // Clamping to the last row and column fills the padding.
                int pixel = argb[Math.min(y, imageHeight - 1) * imageWidth + Math.min(x, imageWidth - 1)];
                int r = (pixel >> 16) & 255;
                int g = (pixel >> 8) & 255;
                int b = pixel & 255;
                // Full-range conversion: Y stays within 0 to 255, and Cb and Cr are offset by 128
                // into the same range.
                planes[0][y][x] = (float) (0.299 * r + 0.587 * g + 0.114 * b);
                planes[1][y][x] = (float) (-0.16874 * r - 0.33126 * g + 0.5 * b + 128);
                planes[2][y][x] = (float) (0.5 * r - 0.41869 * g - 0.08131 * b + 128);
            }
        }
        for (int i = 0; i < 3; i++) {
            blocks[i] = planes[i];
            componentWidths[i] = cols;
            componentHeights[i] = rows;
        }
    }

    String buildComment() {
        return comment;
    }
}

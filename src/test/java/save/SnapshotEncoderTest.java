/*
 * Checks both outputs of SnapshotEncoder. Type 1 gives a BMP that BitmapReader reads back with the
 * same size and the exact pixels. Type 2 gives a JPEG that the JDK's ImageIO decodes at the right
 * size, with every sampled color channel within 15 of the source.
 */
package save;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import main.Emulator;

/** A snapshot as BMP, read back, and a picture as JPEG. */
public class SnapshotEncoderTest {

    /**
     * Builds an opaque gradient: red rises with x, green with y, and blue is fixed at 96. At x = 6
     * of width 13, red is 6 * 255 / 13 = 117.
     */
    private static int[] picture(int width, int height) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                argb[y * width + x] = 0xFF000000 | (x * 255 / width) << 16 | (y * 255 / height) << 8 | 96;
            }
        }
        return argb;
    }

    @Test
    public void bmpRoundTripKeepsPixels() throws Exception {
        int[] argb = picture(13, 7);
        BitmapReader reader = new BitmapReader(SnapshotEncoder.encode(argb, 13, 7, 1));
        assertEquals(13, reader.getWidth());
        assertEquals(7, reader.getHeight());
        // The BMP keeps every pixel exactly, alpha included.
        assertArrayEquals(argb, reader.getPixels());
    }

    @Test
    public void jpegOfNonSquarePictureDecodes() throws Exception {
        Emulator.midlet();
        int[] argb = picture(40, 24);
        byte[] jpeg = SnapshotEncoder.encode(argb, 40, 24, 2);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertEquals(40, image.getWidth());
        assertEquals(24, image.getHeight());
        // Samples every seventh pixel and turns its index into x = i % 40 and y = i / 40.
        for (int i = 0; i < argb.length; i += 7) {
            int p = image.getRGB(i % 40, i / 40);
            // Shifts 0, 8 and 16 compare blue, green and red; alpha is not compared.
            for (int shift = 0; shift < 24; shift += 8) {
                int difference = Math.abs((p >> shift & 255) - (argb[i] >> shift & 255));
                // JPEG is lossy, so a difference of up to 15 per channel passes.
                assertTrue("pixel " + i + " differs by " + difference, difference < 16);
            }
        }
    }
}

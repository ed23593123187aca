/*
 * Static helpers that map a model id and channel to a display block, load an image from a resource
 * path, and resize an image by nearest-neighbour sampling.
 */
package sys;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtils {
    /**
     * Model 33 alternates between blocks 0 and 1. Model 35 does the same for channels below 8 and
     * uses blocks 2 and 3 from channel 8 up; for example, channel 9 gives 3. Any other model gives
     * 0.
     */
    public static int getBlockIndex(int channel, int modelId) {
        int i = 0;
        switch (modelId) {
            case 33:
                i = channel % 2;
                break;
            case 35:
                if (channel < 8) {
                    i = channel % 2;
                    break;
                } else {
                    i = 2 + (channel % 2);
                    break;
                }
        }
        return i;
    }

    /**
     * Every model other than 33 counts as four blocks.
     */
    public static int getBlockCount(int modelId) {
        int i;
        switch (modelId) {
            case 33:
                i = 2;
                break;
            case 35:
                i = 4;
                break;
            default:
                i = 4;
                break;
        }
        return i;
    }

    /**
     * Any failure while creating the image returns null.
     */
    public static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
        }
        return image;
    }

    public static Image scaleImage(Image image, Dimension size) {
        if (image != null) {
            return scaleImageTo(image, size.getWidth(), size.getHeight());
        }
        return null;
    }

    private static Image scaleImageTo(Image image, int targetWidth, int targetHeight) {
        int srcWidth = image.getWidth();
        int srcHeight = image.getHeight();
        Image scaled = Image.createImage(targetWidth, targetHeight);
        Graphics graphics = scaled.getGraphics();
        try {
            // Nearest-neighbour scaling: each target pixel is clipped and the source shifted under it.
            for (int y = 0; y < targetHeight; y++) {
                for (int x = 0; x < targetWidth; x++) {
                    graphics.setClip(x, y, 1, 1);
                    // Drawing the source at x minus the mapped source column places source pixel
                    // x*srcWidth/targetWidth under the one-pixel clip. For example, when shrinking
                    // 200 to 100 wide, x = 10 draws at -10, so source column 20 shows.
                    graphics.drawImage(image, x - ((x * srcWidth) / targetWidth),
                            y - ((y * srcHeight) / targetHeight), Graphics.TOP | Graphics.LEFT);
                }
            }
        } catch (Exception e) {
        }
        // If drawing throws, the partly drawn image is still returned.
        return scaled;
    }
}

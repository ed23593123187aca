/*
 * Picks a display size for a frame from fixed ladders of widths and heights, then lets the caller
 * step between sizes. initTables builds the shared static ladders once, and it must run before any
 * size is read. findBestSize chooses one width ladder and one height ladder from the source size
 * and aspect ratio. It searches from the largest level down for one that fits the screen and
 * records that level as both the minimum and the current index. The move, reset and next methods
 * then shift the current index, and sizeAt clamps it into the ladder.
 */
package sys;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class ImageSizeSelector {
    private static int[] widths720;
    private static int[] widths704;
    private static int[] heights480;
    private static int[] heights540;
    private static int[] heights576;
    private static int[] heights405;
    private static int levelCount = 10;
    /**
     * Until initTables runs, sizeAt returns a 0 x 0 size.
     */
    private static boolean tablesReady = false;
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    private int[] widthTable;
    private int[] heightTable;
    private int minIndex = 0;
    private int currentIndex = 0;
    private boolean busy = false;

    public static void initTables() {
        if (tablesReady) {
            return;
        }
        int divisionFactor = 0;
        int s = 1;
        // Replaces the initial 10, so every ladder has 16 levels and level 15 is the full size.
        levelCount = 16;
        widths720 = new int[levelCount];
        widths704 = new int[levelCount];
        heights405 = new int[levelCount];
        heights480 = new int[levelCount];
        heights540 = new int[levelCount];
        heights576 = new int[levelCount];
        // Odd levels hold the sizes divided by 1, 2, 3, ...; even levels are the midpoints between them.
        for (int i = levelCount - 1; i > 0; i -= 2) {
            // With s running from 1 to 8, widths720 gets 720, 360, 240, 180, 144, 120, 102 and 90
            // at levels 15, 13, down to 1, using integer division.
            widths720[i] = 720 / s;
            widths704[i] = 704 / s;
            heights405[i] = 405 / s;
            heights480[i] = 480 / s;
            heights540[i] = 540 / s;
            heights576[i] = 576 / s;
            s++;
        }
        // Each even level averages its two neighbours; for example, widths720[14] = (720 + 360) /
        // 2 = 540.
        for (int i = levelCount - 2; i > 0; i -= 2) {
            widths720[i] = (widths720[i + 1] + widths720[i - 1]) / 2;
            widths704[i] = (widths704[i + 1] + widths704[i - 1]) / 2;
            heights405[i] = (heights405[i + 1] + heights405[i - 1]) / 2;
            heights480[i] = (heights480[i + 1] + heights480[i - 1]) / 2;
            heights540[i] = (heights540[i + 1] + heights540[i - 1]) / 2;
            heights576[i] = (heights576[i + 1] + heights576[i - 1]) / 2;
        }
        // Level 0 has no lower neighbour, so it averages level 1 with the size divided by the next
        // divisor, s = 9: (80 + 90) / 2 = 85 for width 720.
        widths720[0] = (720 / s + widths720[1]) / 2;
        widths704[0] = (704 / s + widths704[1]) / 2;
        heights405[0] = (405 / s + heights405[1]) / 2;
        heights480[0] = (480 / s + heights480[1]) / 2;
        heights540[0] = (540 / s + heights540[1]) / 2;
        heights576[0] = (576 / s + heights576[1]) / 2;
        tablesReady = true;
    }

    public final Dimension findBestSizeForImage(Image image, Dimension target) {
        return findBestSize(image.getWidth(), image.getHeight(), target.getWidth(), target.getHeight());
    }

    /**
     * Overwrites the static screen size and may turn RuntimeFlags.scalingEnabled on, which later
     * calls from any instance will see.
     */
    public final Dimension findBestSize(int originalWidth, int originalHeight, int maxWidth, int maxHeight) {
        int height;
        markBusy();
        screenWidth = maxWidth;
        screenHeight = maxHeight;
        // Frames wider than 2.4:1 are treated as twice as tall when choosing the height ladder.
        // For example, 704 x 240 becomes 704 x 480, a ratio of about 1.47, which selects
        // heights480.
        if ((float) originalWidth / originalHeight > 2.4d) {
            height = originalHeight * 2;
        } else {
            height = originalHeight;
        }
        this.widthTable = widths720;
        // Only widths of 704 or 352 use the 704-based ladder; every other width uses the 720 one.
        if (originalWidth == 704 || originalWidth == 352) {
            this.widthTable = widths704;
        }
        if ((float) originalWidth / height >= 1.7d) {
            this.heightTable = heights405;
        } else if ((float) originalWidth / height >= 1.4d) {
            this.heightTable = heights480;
        } else if ((float) originalWidth / height >= 1.3d) {
            this.heightTable = heights540;
        } else {
            this.heightTable = heights576;
        }
        int index = 0;
        // Leaves room for two lines of default-font text in height and a tenth of the screen in
        // width.
        int textMargin = 2 * Font.getDefaultFont().getHeight();
        int widthMargin = screenWidth / 10;
        int level = levelCount - 1;
        // Example: a 720 x 480 source on a 240 x 320 screen uses widths720 and heights480. Level
        // 11 fails because 240 + 24 exceeds 240, so level 10 (210 x 140) is taken if 140 plus the
        // text margin fits within 320.
        while (true) {
            // No level fits, so index becomes -1, which sizeAt clamps to level 0.
            if (level < 0) {
                index = level;
                break;
            }
            if (this.widthTable[level] + widthMargin <= screenWidth) {
                if (RuntimeFlags.scalingEnabled) {
                    if (this.heightTable[level] + textMargin <= screenHeight) {
                        index = level;
                        break;
                    }
                    level--;
                } else {
                    if (this.heightTable[level] + textMargin <= screenHeight) {
                        RuntimeFlags.scalingEnabled = true;
                        index = level;
                        break;
                    }
                    if (this.heightTable[level] <= screenHeight) {
                        index = level;
                        break;
                    }
                    level--;
                }
            } else {
                level--;
            }
        }
        this.minIndex = index;
        this.currentIndex = index;
        markIdle();
        return sizeAt(index);
    }

    public final int getCurrentIndex() {
        return this.currentIndex;
    }

    public final Dimension getCurrentSize() {
        return sizeAt(this.currentIndex);
    }

    public final int getMinIndex() {
        return this.minIndex;
    }

    /**
     * Returns the size at the current index and then advances it. The index has no upper bound
     * here, but sizeAt clamps reads to the last level.
     */
    public final int nextWidth() {
        int i = this.currentIndex;
        this.currentIndex = i + 1;
        return sizeAt(i).getWidth();
    }

    public final int nextHeight() {
        int i = this.currentIndex;
        this.currentIndex = i + 1;
        return sizeAt(i).getHeight();
    }

    public final Dimension reset() {
        markBusy();
        this.currentIndex = this.minIndex;
        markIdle();
        return sizeAt(this.currentIndex);
    }

    public final boolean moveForward() {
        // The index can reach at most 13 through this method, so the two largest levels are never
        // reached by stepping forward.
        if (this.currentIndex >= levelCount - 3) {
            return false;
        }
        markBusy();
        this.currentIndex++;
        markIdle();
        return true;
    }

    public final boolean moveBackward() {
        // Never steps below the minimum that findBestSize fitted to the screen.
        if (this.currentIndex <= this.minIndex) {
            return false;
        }
        markBusy();
        this.currentIndex--;
        markIdle();
        return true;
    }

    /**
     * Out-of-range indexes are clamped; for example, -1 reads level 0 and 20 reads level 15.
     */
    private Dimension sizeAt(int i) {
        int newIndex;
        if (!tablesReady) {
            return new Dimension(0, 0);
        }
        if (i >= levelCount) {
            newIndex = levelCount - 1;
        } else {
            newIndex = i;
        }
        if (newIndex < 0) {
            newIndex = 0;
        }
        return new Dimension(this.widthTable[newIndex], this.heightTable[newIndex]);
    }

    private void markBusy() {
        this.busy = true;
    }

    private void markIdle() {
        this.busy = false;
    }
}

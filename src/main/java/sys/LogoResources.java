/*
 * Loads and caches the bundled logo and shared display statistics in static fields. The
 * constructor reads the LogoBackground application property and builds the size ladders. It then
 * loads the logo, clears RuntimeFlags.fileAccess and reads a saved snapshot directory from a
 * record store. It must run before the two scaled-logo methods, which size the logo through
 * ImageSizeSelector and cache the result.
 */
package sys;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class LogoResources {
    public static Font defaultFont = Font.getDefaultFont();
    public static int fontHeight = defaultFont.getHeight();
    public static String backgroundColor = "Black";
    public static Image logoImage = null;
    public static Image scaledLogo = null;
    public static Image scaledLogoForSize = null;
    public static long downloadTime = 0;
    public static long decodeTime = 0;
    public static long resizeTime = 0;
    public static int frameCount = 0;
    public static long totalBytes = 0;
    public static long frameBytes = 0;
    public static int imageWidth = 0;
    public static int imageHeight = 0;
    public static String snapshotDirectory = null;

    public LogoResources(MIDlet midlet) {
        String bgProp;
        if ((bgProp = midlet.getAppProperty("LogoBackground")) != null) {
            backgroundColor = bgProp;
        }
        // Must come before any findBestSize call, and both logo methods make one.
        ImageSizeSelector.initTables();
        logoImage = ImageUtils.loadImage("/DVRlogo.jpg");
        RuntimeFlags.fileAccess = false;
        try {
            RecordStore store = null;
            RecordEnumeration enumeration = null;
            // The store is created if it does not exist. Only the first enumerated record is read,
            // as the directory string, and any failure leaves snapshotDirectory unchanged.
            if ((store = RecordStore.openRecordStore("rootSnapshot", true)).getNumRecords() > 0) {
                enumeration = store.enumerateRecords(null, null, false);
                snapshotDirectory = new String(enumeration.nextRecord());
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static Image getScaledLogo() {
        if (scaledLogo == null) {
            if (logoImage == null) {
                return logoImage;
            }
            ImageSizeSelector saveFormResize = new ImageSizeSelector();
            // A new Form supplies the available width and height passed to findBestSize.
            Form saveForm = new Form("for logoForm resize");
            Dimension size = saveFormResize.findBestSize(logoImage.getWidth(), logoImage.getHeight(),
                    saveForm.getWidth(), saveForm.getHeight());
            // The logo is scaled only when the chosen size is smaller in both dimensions. The
            // height is then recomputed from the width ratio to keep the logo's proportions; for
            // example, 400 x 300 shrunk to width 210 gets height 157.
            if (size.getWidth() < logoImage.getWidth() && size.getHeight() < logoImage.getHeight()) {
                double ratio = (double) size.getWidth() / logoImage.getWidth();
                size.setHeight((int) (logoImage.getHeight() * ratio));
                scaledLogo = ImageUtils.scaleImage(logoImage, size);
            } else {
                scaledLogo = logoImage;
            }
        }
        return scaledLogo;
    }

    public static Image getScaledLogoFor(int width, int height) {
        // The first result is cached, so later calls return it whatever width and height they
        // pass.
        if (scaledLogoForSize == null) {
            if (logoImage == null) {
                return logoImage;
            }
            ImageSizeSelector saveFormResize = new ImageSizeSelector();
            Dimension size = saveFormResize.findBestSize(logoImage.getWidth(), logoImage.getHeight(), width, height);
            if (size.getWidth() < logoImage.getWidth() && size.getHeight() < logoImage.getHeight()) {
                double ratio = (double) size.getWidth() / logoImage.getWidth();
                size.setHeight((int) (logoImage.getHeight() * ratio));
                scaledLogoForSize = ImageUtils.scaleImage(logoImage, size);
            } else {
                scaledLogoForSize = logoImage;
            }
        }
        return scaledLogoForSize;
    }
}

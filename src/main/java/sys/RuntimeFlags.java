/*
 * Process-wide mutable flags: ImageSizeSelector reads and can set scalingEnabled, and
 * LogoResources clears fileAccess.
 */
package sys;

public final class RuntimeFlags {
    public static boolean fileAccess = true;
    public static boolean scalingEnabled = true;
}

package sys;

public final class RuntimeFlags {
    public static boolean logoLoading = true;
    public static boolean scalingEnabled = true;
}

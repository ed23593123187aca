package sys;

public final class ErrorState {
    private static int errorCode = 0;
    private static String errorText = "";

    public static void setErrorCode(int code) {
        errorCode = code;
        switch (errorCode) {
            case 1:
                errorText = new StringBuffer().append(errorText).append("No data input").toString();
                return;
            case 2:
                errorText = new StringBuffer().append(errorText).append("Wrong data, not image").toString();
                return;
            case 3:
                errorText = new StringBuffer().append(errorText).append("mpeg4 decoding error").toString();
                return;
            case 4:
                errorText = new StringBuffer().append(errorText)
                        .append("mpeg4 decoding error : we don't support D1 mpeg4 image decoding currently").toString();
                return;
            case 5:
                errorText = new StringBuffer().append(errorText).append("MJpeg decoding error").toString();
                return;
            case 11:
                errorText = new StringBuffer().append(errorText)
                        .append("HTTP Connection failed, please check DVR address and port number").toString();
                return;
            case 12:
                errorText = new StringBuffer().append(errorText)
                        .append("Discompatiable to this mobile, please try another mobile").toString();
                return;
            case 13:
                errorText = new StringBuffer().append(errorText).append("No privilege to accesing network").toString();
                return;
            case 14:
                errorText = new StringBuffer().append(errorText)
                        .append("HTTP failed, please try port other than 80, 8080 and 443").toString();
                return;
            case 15:
                errorText = new StringBuffer().append(errorText)
                        .append("DDNS lookup failed, please confirm about the ip address and port number").toString();
                return;
            case 21:
                errorText = new StringBuffer().append(errorText).append("Authentication Error").toString();
                return;
            case 22:
                errorText = new StringBuffer().append(errorText).append("Connecting full").toString();
                return;
            case 23:
                errorText = new StringBuffer().append(errorText).append("Out of channel").toString();
                return;
            case 24:
                errorText = new StringBuffer().append(errorText).append("There is another administrator online").toString();
                return;
            case 25:
                errorText = new StringBuffer().append(errorText).append("ACMEGUARD protected").toString();
                return;
            case 26:
                errorText = new StringBuffer().append(errorText).append("Error happens while parsing menu config data").toString();
                return;
            case 27:
                errorText = new StringBuffer().append(errorText).append("Error happens while login DVR").toString();
                return;
            case 28:
                errorText = new StringBuffer().append(errorText).append("Error happens while parsing login message").toString();
                return;
            case 41:
                errorText = new StringBuffer().append(errorText).append("No video on channel").toString();
                return;
            case 42:
                errorText = new StringBuffer().append(errorText).append("No playback video on DVR").toString();
                return;
            case 43:
                errorText = new StringBuffer().append(errorText).append("Out of playback time").toString();
                return;
            case 44:
                errorText = new StringBuffer().append(errorText).append("No event playack recorded").toString();
                return;
            case 45:
                errorText = new StringBuffer().append(errorText).append("Error happens while streaming").toString();
                return;
            case 46:
                errorText = new StringBuffer().append(errorText).append("Error happens while opening video stream").toString();
                return;
            case 51:
                errorText = new StringBuffer().append(errorText).append("The logo jpeg file open error").toString();
                return;
            case 52:
                errorText = new StringBuffer().append(errorText).append("Error happens while I/O closing").toString();
                return;
            case 53:
                errorText = new StringBuffer().append(errorText).append("No space for snapshot").toString();
                return;
            case 55:
                errorText = new StringBuffer().append(errorText).append("No directory for snapshot").toString();
                return;
            case 56:
                errorText = new StringBuffer().append(errorText).append("File I/O error").toString();
                return;
            case 61:
                errorText = new StringBuffer().append(errorText).append("Error happens while sending authoricated http command").toString();
                return;
            case 62:
                errorText = new StringBuffer().append(errorText).append("Error happens while kicking out from DVR").toString();
                return;
            case 63:
                errorText = new StringBuffer().append(errorText).append("Error happens while getting menu config").toString();
                return;
            case 64:
                errorText = new StringBuffer().append(errorText).append("Error happens while setting event playback").toString();
                return;
            case 65:
                errorText = new StringBuffer().append(errorText).append("Error happens while setting playback start time").toString();
                return;
            case 66:
                errorText = new StringBuffer().append(errorText).append("Error happens while setting playback channel").toString();
                return;
            case 67:
                errorText = new StringBuffer().append(errorText).append("Error happens while setting bandwidth low").toString();
                return;
            case 68:
                errorText = new StringBuffer().append(errorText)
                        .append("Error happens while getting playback start/end time").toString();
                return;
            case 69:
                errorText = new StringBuffer().append(errorText).append("Error happens while setting menu config Language").toString();
                return;
            case 70:
                errorText = new StringBuffer().append(errorText).append("Error happens while setting menu config").toString();
                return;
            case 71:
                errorText = new StringBuffer().append(errorText).append("Error happens while dome control").toString();
                return;
            case 72:
                errorText = new StringBuffer().append(errorText)
                        .append("setup DVR config failed, please reconnect to DVR and try it again").toString();
                return;
            case 100:
                errorText = new StringBuffer().append(errorText).append("Unknow error").toString();
                return;
            default:
                errorText = "";
                return;
        }
    }

    public static void reportError(int code) {
        setErrorCode(code);
    }

    public static void reportErrorWithCause(int code, Exception e) {
        setErrorCode(code);
        if (errorCode != 0) {
            errorText = new StringBuffer().append(errorText).append(", ").append(e.getMessage()).toString();
        }
    }

    public static int getErrorCode() {
        return errorCode;
    }

    public static String getErrorText() {
        return errorText;
    }

    public static void appendErrorText(String text) {
        errorText = new StringBuffer().append(errorText).append(text).toString();
    }

    public static boolean hasError() {
        if (errorCode == 0) {
            return false;
        }
        return true;
    }

    public static boolean isNoVideoError() {
        if (errorCode == 41) {
            return true;
        }
        return false;
    }

    public static boolean isOutOfChannelError() {
        if (errorCode == 23) {
            return true;
        }
        return false;
    }

    public static boolean isFileIoError() {
        if (errorCode == 53 || errorCode == 55 || errorCode == 56) {
            return true;
        }
        return false;
    }

    public static void clearError() {
        reportError(0);
    }
}

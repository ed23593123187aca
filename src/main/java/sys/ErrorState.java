/*
 * Holds one process-wide error code and a message text in static fields. setErrorCode stores the
 * code and, for a recognised code, appends that code's fixed message to the current text; any
 * other code, 0 included, empties the text. The report methods go through setErrorCode,
 * appendErrorText adds free text, and the predicates test the stored code. Callers report first,
 * then read the code, the text or a predicate, and clearError resets both fields.
 */
package sys;

public final class ErrorState {
    /**
     * Zero means no error; hasError and the other predicates compare against this value.
     */
    private static int errorCode = 0;
    private static String errorText = "";

    public static void setErrorCode(int code) {
        errorCode = code;
        // Recognised messages are appended with +=, not assigned. Two reports without a clearError
        // in between therefore join both texts; for example, 21 then 45 gives the authentication
        // message followed directly by the streaming one.
        switch (errorCode) {
            case 1:
                errorText += "No data input";
                return;
            case 2:
                errorText += "Wrong data, not image";
                return;
            case 3:
                errorText += "mpeg4 decoding error";
                return;
            case 4:
                errorText += "mpeg4 decoding error : we don't support D1 mpeg4 image decoding currently";
                return;
            case 5:
                errorText += "MJpeg decoding error";
                return;
            case 11:
                errorText += "HTTP Connection failed, please check DVR address and port number";
                return;
            case 12:
                errorText += "Discompatiable to this mobile, please try another mobile";
                return;
            case 13:
                errorText += "No privilege to accesing network";
                return;
            case 14:
                errorText += "HTTP failed, please try port other than 80, 8080 and 443";
                return;
            case 15:
                errorText += "DDNS lookup failed, please confirm about the ip address and port number";
                return;
            case 21:
                errorText += "Authentication Error";
                return;
            case 22:
                errorText += "Connecting full";
                return;
            case 23:
                errorText += "Out of channel";
                return;
            case 24:
                errorText += "There is another administrator online";
                return;
            case 25:
                errorText += "ACMEGUARD protected";
                return;
            case 26:
                errorText += "Error happens while parsing menu config data";
                return;
            case 27:
                errorText += "Error happens while login DVR";
                return;
            case 28:
                errorText += "Error happens while parsing login message";
                return;
            case 41:
                errorText += "No video on channel";
                return;
            case 42:
                errorText += "No playback video on DVR";
                return;
            case 43:
                errorText += "Out of playback time";
                return;
            case 44:
                errorText += "No event playack recorded";
                return;
            case 45:
                errorText += "Error happens while streaming";
                return;
            case 46:
                errorText += "Error happens while opening video stream";
                return;
            case 51:
                errorText += "The logo jpeg file open error";
                return;
            case 52:
                errorText += "Error happens while I/O closing";
                return;
            case 53:
                errorText += "No space for snapshot";
                return;
            case 55:
                errorText += "No directory for snapshot";
                return;
            case 56:
                errorText += "File I/O error";
                return;
            case 61:
                errorText += "Error happens while sending authoricated http command";
                return;
            case 62:
                errorText += "Error happens while kicking out from DVR";
                return;
            case 63:
                errorText += "Error happens while getting menu config";
                return;
            case 64:
                errorText += "Error happens while setting event playback";
                return;
            case 65:
                errorText += "Error happens while setting playback start time";
                return;
            case 66:
                errorText += "Error happens while setting playback channel";
                return;
            case 67:
                errorText += "Error happens while setting bandwidth low";
                return;
            case 68:
                errorText += "Error happens while getting playback start/end time";
                return;
            case 69:
                errorText += "Error happens while setting menu config Language";
                return;
            case 70:
                errorText += "Error happens while setting menu config";
                return;
            case 71:
                errorText += "Error happens while dome control";
                return;
            case 72:
                errorText += "setup DVR config failed, please reconnect to DVR and try it again";
                return;
            case 100:
                errorText += "Unknow error";
                return;
            // An unlisted code is still stored, but it empties the text. For example, code 30
            // makes hasError true while getErrorText returns an empty string.
            default:
                errorText = "";
                return;
        }
    }

    public static void reportError(int code) {
        setErrorCode(code);
    }

    /**
     * The exception message is appended after a comma unless the code is 0. For an unlisted
     * nonzero code the text starts with the comma, because the switch emptied it.
     */
    public static void reportErrorWithCause(int code, Exception e) {
        setErrorCode(code);
        if (errorCode != 0) {
            errorText += ", " + e.getMessage();
        }
    }

    public static int getErrorCode() {
        return errorCode;
    }

    public static String getErrorText() {
        return errorText;
    }

    /**
     * Extends whatever text is stored and leaves the code as it is.
     */
    public static void appendErrorText(String text) {
        errorText += text;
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
        // True for the three storage codes: no space, no directory and file I/O.
        if (errorCode == 53 || errorCode == 55 || errorCode == 56) {
            return true;
        }
        return false;
    }

    /**
     * Code 0 reaches the default branch, which empties the text, so this resets both the code and
     * the message.
     */
    public static void clearError() {
        reportError(0);
    }
}

package parser;

/**
 * A class to parse the date and time string.
 */
public final class LogDateParser {

    /**
     * Results live in static fields shared by all calls. Each call overwrites the last, so calls
     * from several threads must not overlap.
     */
    private static String month;
    private static String day;
    private static String year;
    private static String time;
    private final static String[] monthString = {"Jan", "Feb", "Mar", "Apr",
        "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    /**
     * Expects single-space-separated tokens. The first token is dropped, then come month, day,
     * time and one more token, and the year is the rest. "<wd> <mon> <d> <hh:mm:ss> <tz> <yyyy>"
     * yields month "<mon>", day "<d>", time "<hh:mm:ss>" and year "<yyyy>". A missing space makes
     * substring throw.
     */
    private static void parse(String date) {
        final int index = date.indexOf(" ");
        date = date.substring(index + 1, date.length());

        // The body runs exactly once, because every path ends in break.
        while (true) {
            int spaceIndex = date.indexOf(" ");
            month = date.substring(0, spaceIndex);
            date = date.substring(spaceIndex + 1, date.length());

            spaceIndex = date.indexOf(" ");
            day = date.substring(0, spaceIndex);
            date = date.substring(spaceIndex + 1, date.length());

            spaceIndex = date.indexOf(" ");
            time = date.substring(0, spaceIndex);
            date = date.substring(spaceIndex + 1, date.length());

            spaceIndex = date.indexOf(" ");
            year = date.substring(spaceIndex + 1, date.length());

            if (month.equals("Jan")) {
                break;
            }
            if (month.equals("Feb")) {
                break;
            }
            if (month.equals("Mar")) {
                break;
            }
            if (month.equals("Apr")) {
                break;
            }
            if (month.equals("May")) {
                break;
            }
            if (month.equals("Jun")) {
                break;
            }
            if (month.equals("Jul")) {
                break;
            }
            if (month.equals("Aug")) {
                break;
            }
            if (month.equals("Sep")) {
                break;
            }
            if (month.equals("Oct")) {
                break;
            }
            if (month.equals("Nov")) {
                break;
            }
            break;
        }
    }

    /**
     * Converts to date-time format.
     *
     * @param date the string representing the date.
     * @return the parsed date as a string.
     */
    public static String toDateTime(String date) {
        LogDateParser.parse(date);
        // The month stays as the text token, not a number.
        return year + "-" + month + "-" + day + " " + time;
    }

    /**
     * Converts to time format.
     *
     * @param date the string representing the date.
     * @return the parsed date as a string.
     */
    public static String toTime(String date) {
        LogDateParser.parse(date);
        return time;
    }

    /**
     * Converts to date.
     *
     * @param date the string representing the date.
     * @return the parsed date as a string.
     */
    public static String toDate(String date) {
        LogDateParser.parse(date);
        return year + "-" + month + "-" + day;
    }
}

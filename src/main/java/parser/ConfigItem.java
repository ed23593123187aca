package parser;

/**
 * One row of the DVR status table. StatusTableParser sets the raw cells and calls parse(), which
 * derives the fields the menu reads.
 */
public final class ConfigItem {

    // raw cells, in table order
    public String name = "";
    short bracketIndex = 0;
    String secondColumn = "";
    String thirdColumn = "";
    int valueCount = 0;
    String fifthColumn = "";
    long sixthColumn = 0;
    long seventhColumn = 0;
    short ninthColumn = 0;
    String tenthColumn = "";

    // derived by parse()
    public int level = 0;
    public String type = "";
    public String spec = "";
    public String[] values = null;
    public String[] valueIndices = null;
    public long min = 0;
    public long max = 0;
    public int editable = 0;
    public String unit = null;
    public String[] options = null;

    /**
     * The nesting depth is the position of the bracket in the name cell. The fifth cell holds
     * valueCount comma-separated values; for STR, ONOFF and YESNO rows the tenth cell holds max+1
     * comma-separated option texts, an empty one leaving its slot null.
     */
    public void parse() {
        level = bracketIndex;
        type = secondColumn.trim();
        spec = thirdColumn;
        values = split(fifthColumn, valueCount);
        valueIndices = values;
        min = sixthColumn;
        max = seventhColumn;
        editable = ninthColumn;
        unit = tenthColumn;
        if (type.equals("STR") || type.equals("ONOFF") || type.equals("YESNO")) {
            options = split(tenthColumn, (int) max + 1);
            for (int i = 0; i < options.length; i++) {
                if (options[i].equals("")) {
                    options[i] = null;
                }
            }
        } else {
            options = null;
        }
    }

    public void reset() {
        name = "";
        bracketIndex = 0;
        secondColumn = "";
        thirdColumn = "";
        valueCount = 0;
        fifthColumn = "";
        sixthColumn = 0;
        seventhColumn = 0;
        ninthColumn = 0;
        tenthColumn = "";
        level = 0;
        type = "";
        spec = "";
        values = null;
        valueIndices = null;
        min = 0;
        max = 0;
        editable = 0;
        unit = null;
        options = null;
    }

    private static String[] split(String text, int count) {
        String[] parts = new String[count];
        for (int i = 0; i < count; i++) {
            int comma = text.indexOf(",");
            if (comma == -1) {
                parts[i] = text;
                text = "";
            } else {
                parts[i] = text.substring(0, comma);
                text = text.substring(comma + 1, text.length());
            }
        }
        return parts;
    }
}

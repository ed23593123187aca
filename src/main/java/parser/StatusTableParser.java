package parser;

import sys.ErrorState;
import sys.ImageUtils;

/**
 * A class for parsing the DVR status table.
 */
public final class StatusTableParser {

    /**
     * Creates a new status table parser.
     */
    public StatusTableParser() {
        // The table holds at most 300 rows. Item objects are created as rows are parsed.
        entries = new ConfigItem[300];
        count = 0;
        matrix = new float[4][3];
        pps = 0;
        modelId = 0;
    }

    /**
     * Parses the given page.
     *
     * @param pageBody the page contents.
     * @param modelId the DVR model, whose channel layout spreads the PPS.
     * @param totalPPS the total PPS.
     */
    public void parse(String pageBody, int modelId, float totalPPS) {
        this.modelId = modelId;
        int endIndex;
        int index = 0;
        int count = 0;
        int pindex;

        try {
            // skip the table header row
            pindex = pageBody.indexOf("</td></tr>");

            // Skips the header row marker plus the one character that follows it.
            if (pindex != -1 && pindex + 11 <= pageBody.length()) {
                pageBody = pageBody.substring(pindex + 11,
                        pageBody.length());
            }

            // Each row is "<tr><td>" followed by ten cells split by "</td><td>", and the last cell
            // ends with "</td></tr>". Any other layout throws and is reported as error 26.
            for (int i = 0; i < 300; i++) {
                entries[count] = new ConfigItem();
                index = pageBody.indexOf("<tr><td>");
                endIndex = pageBody.indexOf("</td><td>");
                entries[count].name = pageBody.substring(index + 8, endIndex);
                // The name keeps only the text after the first "[", minus the final character. For
                // example, "x[Normal PPS]" becomes "Normal PPS".
                entries[count].bracketIndex = (short) entries[count].name.indexOf("[");
                entries[count].name = entries[count].name.substring(entries[count].bracketIndex + 1,
                        entries[count].name.length() - 1);

                pageBody = pageBody.substring(endIndex + 9, pageBody.length());
                endIndex = pageBody.indexOf("</td><td>");
                entries[count].secondColumn = pageBody.substring(0, endIndex);

                pageBody = pageBody.substring(endIndex + 9, pageBody.length());
                endIndex = pageBody.indexOf("</td><td>");
                entries[count].thirdColumn = pageBody.substring(0, endIndex);

                pageBody = pageBody.substring(endIndex + 9, pageBody.length());
                endIndex = pageBody.indexOf("</td><td>");

                // An empty cell yields index 0 and leaves the field at its default.
                if (endIndex != 0) {
                    final String temp = pageBody.substring(0, endIndex);
                    entries[count].valueCount = Integer.parseInt(temp);
                }

                pageBody = pageBody.substring(endIndex + 9, pageBody.length());
                endIndex = pageBody.indexOf("</td><td>");
                entries[count].fifthColumn = pageBody.substring(0, endIndex);

                pageBody = pageBody.substring(endIndex + 9, pageBody.length());
                endIndex = pageBody.indexOf("</td><td>");

                if (endIndex != 0) {
                    // The sixth to eighth cells lose one enclosing character at each end before
                    // parsing.
                    final String temp = pageBody.substring(1, endIndex - 1);
                    entries[count].sixthColumn = Long.parseLong(temp);
                }

                pageBody = pageBody.substring(endIndex + 9, pageBody.length());
                endIndex = pageBody.indexOf("</td><td>");
                if (endIndex != 0) {
                    final String temp = pageBody.substring(1, endIndex - 1);
                    entries[count].seventhColumn = Long.parseLong(temp);
                }

                pageBody = pageBody.substring(endIndex + 9, pageBody.length());
                endIndex = pageBody.indexOf("</td><td>");
                if (endIndex != 0) {
                    final String temp = pageBody.substring(1, endIndex - 1);
                    final short s = Short.parseShort(temp);
                }

                pageBody = pageBody.substring(endIndex + 9, pageBody.length());
                endIndex = pageBody.indexOf("</td><td>");

                if (endIndex != 0) {
                    final String temp = pageBody.substring(0, endIndex);
                    entries[count].ninthColumn = Short.parseShort(temp);
                }

                pageBody = pageBody.substring(endIndex + 9, pageBody.length());
                endIndex = pageBody.indexOf("</td><td>");
                entries[count].tenthColumn = pageBody.substring(0, endIndex);

                pageBody = pageBody.substring(endIndex + 9, pageBody.length());
                // Moves past "</td></tr>", which is 10 characters long.
                endIndex = pageBody.indexOf("</td></tr>") + 10;

                pageBody = pageBody.substring(endIndex, pageBody.length());
                entries[count].parse();
                count++;

                // A leftover of 30 characters or fewer is taken as the end of the table.
                if (pageBody.length() <= 30) {
                    break;
                }
            }
            // The last parsed row is not counted. After an exception no row is counted, so pps and
            // the matrix below are computed from no rows.
            this.count = count - 1;
        } catch (Exception e) {
            this.count = 0;
            ErrorState.reportError(26);
        }

        // This is float division, so a zero block count gives infinity or NaN, not an exception.
        this.pps = totalPPS / ImageUtils.getBlockCount(this.modelId);
        computeMatrix();
    }

    /**
     * Resets the state of the parser, freeing the memory pointed to by the
     * parser.
     */
    public final void reset() {
        // Items are reset in place, and count is left as it is.
        for (int i = 0; i < count; i++) {
            entries[i].reset();
        }

        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 3; j++) {
                matrix[i][j] = 0;
            }
        }
        pps = 0;
    }

    /**
     * Gets all the configuration items.
     *
     * @return an array of all the parsed configuration items.
     */
    public ConfigItem[] getEntries() {
        return entries;
    }

    /**
     * Gets the number of parsed configuration items.
     *
     * @return the number of configuration items.
     */
    public int getCount() {
        return count;
    }

    /**
     * Sums the "Normal PPS" rates into the block matrix.
     */
    private void computeMatrix() {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 3; j++) {
                matrix[i][j] = 0;
            }
        }

        // Only the first "Normal PPS" item is used. Its selected values come in groups of three
        // per channel. Each is an index into its options, whose text is parsed as a rate and added
        // to that channel's block row, so getBlockIndex must return 0-3.
        for (int i = 0; i < count; i++) {
            if (entries[i].name.equals("Normal PPS")) {
                for (int j = 0; j < entries[i].valueCount / 3; j++) {
                    for (int k = 0; k < 3; k++) {
                        final int rateIndex = Integer.parseInt(entries[i].valueIndices[(j * 3) + k]);
                        final int rowIndex = ImageUtils.getBlockIndex(j + 1, modelId);
                        matrix[rowIndex][k] += Float.parseFloat(entries[i].options[rateIndex]);
                    }
                }
                break;
            }
        }
    }

    /**
     * Gets the current PPS.
     *
     * @return the PPS value.
     */
    public float getPps() {
        return pps;
    }

    /**
     * Gets a value indicating if the DVR has a preset record.
     *
     * @return 'true' if there is a preset record, 'false' otherwise.
     */
    public boolean hasPresetRecord() {
        // Only the first "Preset Config" item and its first selected value decide the result.
        for (int i = 0; i < count; i++) {
            if (entries[i].name.equals("Preset Config")) {
                final int rateIndex = Integer.parseInt(entries[i].valueIndices[0]);
                if (entries[i].options[rateIndex].equals("ezRecord")
                        || entries[i].options[rateIndex].equals("Quick Record")) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Gets the value of the matrix for the given two-tuple.
     *
     * @param row the row index.
     * @param col the column index.
     * @return the given matrix value.
     */
    public float getMatrixValue(int row, int col) {
        // There is no bounds check here: row must be 0-3 and col must be 0-2.
        return matrix[row][col];
    }

    ConfigItem[] entries;
    private int count = 0;
    private float[][] matrix = new float[4][3];
    private float pps = 0;
    private int modelId = 0;
}

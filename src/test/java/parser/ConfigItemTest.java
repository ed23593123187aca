/*
 * Checks how ConfigItem parses one settings row into level, type, values, range, editable flag and
 * options or unit. It also checks that PackedTimeCode unpacks a daylight-saving time and packs it
 * back, and counts the rows StatusTableParser finds in a complete table and a cut-off one.
 */
package parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import sys.ErrorState;

/** The settings table and rows the menu reads, and the packed DST time. */
public class ConfigItemTest {

    /**
     * Fills the raw columns as a table row would, with bracket index 2, minimum 1 and editable 1,
     * then calls parse. Only the name, type, value count, values, maximum and tenth column vary
     * between calls.
     */
    private static ConfigItem row(String name, String type, int count, String values, long max, String tenth) {
        ConfigItem item = new ConfigItem();
        item.name = name;
        item.bracketIndex = 2;
        item.secondColumn = type;
        item.thirdColumn = "list";
        item.valueCount = count;
        item.fifthColumn = values;
        item.sixthColumn = 1;
        item.seventhColumn = max;
        item.ninthColumn = 1;
        item.tenthColumn = tenth;
        item.parse();
        return item;
    }

    @Test
    public void rowGivesLevelValuesRangeAndOptionSlots() {
        ConfigItem item = row("Normal PPS", "STR", 3, "3,0,7,", 3, "1,,5,7.5");
        assertEquals(2, item.level);
        assertEquals("STR", item.type);
        // The values string "3,0,7," with a count of 3 yields exactly three values, so the
        // trailing comma adds none.
        assertArrayEquals(new String[] {"3", "0", "7"}, item.values);
        assertEquals(item.values, item.valueIndices);
        assertEquals(1, item.min);
        assertEquals(3, item.max);
        assertEquals(1, item.editable);
        // The empty slot between two commas becomes null, so the later options keep their
        // positions.
        assertArrayEquals(new String[] {"1", null, "5", "7.5"}, item.options);

        ConfigItem time = row("Key Lock Time", "INT", 1, "30", 600, "sec");
        // For this row the tenth column "sec" becomes the unit and options stay null.
        assertEquals("sec", time.unit);
        assertNull(time.options);

        item.reset();
        // reset clears the parsed fields, so the item can be filled again.
        assertEquals(0, item.level);
        assertNull(item.values);
        assertNull(item.options);
    }

    @Test
    public void packedTimeUnpacksAndPacksBack() {
        // March (2), second week (1), Sunday, 02:30
        PackedTimeCode code = new PackedTimeCode(2 | 1 << 4 | 2 << 10 | 30 << 15);
        // Month 2 and week 1 read back one higher, as 3 and 2. The 2 at bit 10 and the 30 at bit
        // 15 give 2 * 3600 + 30 * 60 = 9000 seconds.
        assertEquals(3, code.getMonth());
        assertEquals(2, code.getWeek());
        assertEquals(0, code.getDayOfWeek());
        assertEquals(9000, code.getTotalSeconds());
        code.setMonth(10);
        code.setWeek(5);
        code.setDayOfWeek(6);
        code.setSeconds(3 * 3600 + 45 * 60);
        // The setters change only the unpacked fields; pack folds them back, and only then does
        // getPacked return the new value.
        code.pack();
        PackedTimeCode back = new PackedTimeCode(code.getPacked());
        assertEquals(10, back.getMonth());
        assertEquals(5, back.getWeek());
        assertEquals(6, back.getDayOfWeek());
        // 3 * 3600 + 45 * 60 = 13500 seconds survives the round trip.
        assertEquals(3 * 3600 + 45 * 60, back.getTotalSeconds());
    }

    @Test
    public void malformedTableCountsNoRows() {
        String row = "<tr><td>[Key Beep]</td><td>ONOFF</td><td>list</td><td>1</td><td>1</td><td>[0]</td>"
                + "<td>[1]</td><td>[0]</td><td>1</td><td>OFF,ON</td><td></td></tr>\n";
        StatusTableParser parser = new StatusTableParser();
        parser.parse("<table><tr><td>Menu</td></tr>\n" + row + row + row + "</table>", 35, 120);
        // Three identical data rows after the header give a count of 2.
        assertEquals(2, parser.getCount());
        parser.parse("<table><tr><td>Menu</td></tr>\n" + row + "<tr><td>[Key Beep]</td><td>ONOFF", 35, 120);
        // A table cut off inside a row sets error code 26.
        assertEquals(26, ErrorState.getErrorCode());
        ErrorState.clearError();
        // The failed parse also leaves the count at 0 instead of keeping the earlier 2.
        assertEquals(0, parser.getCount());
    }
}

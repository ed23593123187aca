package parser;

/**
 * This is a helper class used for holding date and time information.
 */
public final class PackedTimeCode {

    int month = 0;
    int week = 0;
    int dayOfWeek = 0;
    int hours = 0;
    int minutes = 0;
    int year = 0;
    int zone = 0;
    long packed = 0;

    /**
     * Creates a new packed time code instance.
     *
     * @param packed the packed time code to parse.
     */
    public PackedTimeCode(long packed) {
        this.packed = packed;
        // Bit layout from the low end: month in bits 0-3, week 4-6, day of week 7-9, hours 10-14,
        // minutes 15-20, year 21-28 (only its low 7 bits are read), zone 29-31. pack() must write
        // the same layout.
        month = (int) (packed & 0xF);
        packed >>= 4;
        week = (int) (packed & 0x7);
        packed >>= 3;
        dayOfWeek = (int) (packed & 0x7);
        packed >>= 3;
        hours = (int) (packed & 0x1F);
        packed >>= 5;
        minutes = (int) (packed & 0x3F);
        packed >>= 6;
        year = (int) (packed & 0x7F);
        packed >>= 8;
        zone = (int) (packed & 0x7);
    }

    /**
     * Gets the month component of the date/time.
     *
     * @return the month.
     */
    public int getMonth() {
        // Month is stored zero-based, so a stored 0-11 is reported as 1-12.
        return month + 1;
    }

    /**
     * Gets the week component of the date/time.
     *
     * @return the week.
     */
    public int getWeek() {
        // Week is stored as 0-4 and reported as 1-5.
        return week + 1;
    }

    /**
     * Gets the day of the week component of the date/time.
     *
     * @return the day of the week.
     */
    public int getDayOfWeek() {
        return dayOfWeek;
    }

    /**
     * Gets the number of seconds.
     *
     * @return the number of seconds.
     */
    public long getTotalSeconds() {
        return hours * 3600 + minutes * 60;
    }

    /**
     * Gets the packed representation.
     *
     * @return the packed representation.
     */
    public long getPacked() {
        return packed;
    }

    /**
     * Sets the month.
     *
     * @param month the month.
     */
    public void setMonth(int month) {
        // Input 1-12 is stored as 0-11. Anything outside that range is clamped, so the 4-bit field
        // is never exceeded.
        this.month = month - 1;
        if (this.month < 0) {
            this.month = 0;
            return;
        }
        if (this.month > 11) {
            this.month = 11;
        }
    }

    /**
     * Sets the week.
     *
     * @param week the week.
     */
    public void setWeek(int week) {
        this.week = week - 1;
        if (this.week < 0) {
            this.week = 0;
            return;
        }
        if (this.week > 4) {
            this.week = 4;
        }
    }

    /**
     * Sets the day of the week.
     *
     * @param dayOfWeek the day of the week.
     */
    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
        if (this.dayOfWeek < 0) {
            this.dayOfWeek = 0;
            return;
        }
        if (this.dayOfWeek > 6) {
            this.dayOfWeek = 6;
        }
    }

    /**
     * Sets the number of seconds
     *
     * @param seconds the new number of seconds.
     */
    public void setSeconds(long seconds) {
        // Splits whole hours and minutes. For example, 9000 gives hours 2 and minutes 30, and
        // getTotalSeconds() returns 9000 again.
        minutes = (int) (seconds % 3600 / 60);
        hours = (int) ((seconds - minutes) / 3600);
    }

    /**
     * Packs the pieces into a 'long'.
     */
    public void pack() {
        // Writes the fields in the reverse order of the constructor, so each one lands where it is
        // read. Values are added unmasked and must fit their widths. The setters do not call this,
        // so getPacked() stays stale until pack() runs.
        packed = zone;
        packed <<= 8;
        packed += year;
        packed <<= 6;
        packed += minutes;
        packed <<= 5;
        packed += hours;
        packed <<= 3;
        packed += dayOfWeek;
        packed <<= 3;
        packed += week;
        packed <<= 4;
        packed += month;
    }
}

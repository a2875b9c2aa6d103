/* Stand-in for the B4A runtime's DateTime keywords (own code): ticks are milliseconds since 1970. */
package anywheresoftware.b4a.keywords;

import java.util.Calendar;

public class DateTime {
    public static final long TicksPerMinute = 60 * 1000;

    public static long getNow() {
        return System.currentTimeMillis();
    }

    public static int GetHour(long ticks) {
        return field(ticks, Calendar.HOUR_OF_DAY);
    }

    public static int GetMinute(long ticks) {
        return field(ticks, Calendar.MINUTE);
    }

    private static int field(long ticks, int field) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ticks);
        return c.get(field);
    }
}

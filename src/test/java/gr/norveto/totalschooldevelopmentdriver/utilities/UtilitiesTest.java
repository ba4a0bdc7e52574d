/*
 * Checks that Utilities.convertTimeToHumanReadable writes epoch milliseconds as hour:minute:second
 * then day.month.year, with the default zone pinned to UTC and restored afterwards.
 */
package gr.norveto.totalschooldevelopmentdriver.utilities;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.Test;

public class UtilitiesTest {
    @Test
    public void convertsTimeToHourThenDayMonthYear() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // 10^12 ms is 10^9 s past the epoch, which is 01:46:40 UTC on 9 September 2001; day
            // and month come out without leading zeros.
            assertEquals("01:46:40 9.9.2001", Utilities.convertTimeToHumanReadable(1_000_000_000_000L));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}

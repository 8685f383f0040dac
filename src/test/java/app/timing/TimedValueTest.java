/*
 * Checks that TimedValue equality and hashCode need the value, the amount and the unit to match,
 * so 1 s and 1000 ms differ. It also checks that time(unit) converts by truncation.
 */
package app.timing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TimedValueTest {

    @Test
    public void equalityNeedsValueTimeAndUnitAndConversionTruncates() {
        TimedValue<String> ms = new TimedValue<>("ch1", 1500, TimeUnit.MILLISECONDS);
        assertEquals(new TimedValue<>("ch1", 1500, TimeUnit.MILLISECONDS), ms);
        assertEquals(new TimedValue<>("ch1", 1500, TimeUnit.MILLISECONDS).hashCode(), ms.hashCode());
        assertNotEquals(new TimedValue<>("ch1", 1, TimeUnit.SECONDS), new TimedValue<>("ch1", 1000, TimeUnit.MILLISECONDS));
        assertNotEquals(new TimedValue<>("ch2", 1500, TimeUnit.MILLISECONDS), ms);
        // 1500 ms in seconds truncates to 1, not 2.
        assertEquals(1, ms.time(TimeUnit.SECONDS));
        assertEquals(1_500_000, ms.time(TimeUnit.MICROSECONDS));
    }
}

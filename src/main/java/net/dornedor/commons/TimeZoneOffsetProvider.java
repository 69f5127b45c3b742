package net.dornedor.commons;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import net.dornedor.NullaryFunction;
import net.dornedor.LambdaBase;

/**
 * Provides the current time zone's offset from UTC in milliseconds, accounting for DST.
 */
public final class TimeZoneOffsetProvider extends LambdaBase implements NullaryFunction {
    public static final TimeZoneOffsetProvider INSTANCE = new TimeZoneOffsetProvider();

    public TimeZoneOffsetProvider() {
        super(0);
    }

    /**
     * Adds the DST saving only if it applies now, so past timestamps also get the current offset.
     * For UTC+1 during DST: 3600000 + 3600000 = 7200000.
     */
    @Override
    public Object invoke() {
        // Raw offset plus DST savings while daylight time is in effect, so bookmarks group by local day
        final TimeZone tzFrom = new GregorianCalendar().getTimeZone();

        // Evaluated only against the current instant. A zone with raw offset 3600000 and DST
        // savings 3600000 returns 7200000 in summer, and that value is also applied to bookmarks
        // dated in winter.
        int offset = tzFrom.getRawOffset();
        if (tzFrom.inDaylightTime(new Date())) {
            offset += tzFrom.getDSTSavings();
        }

        return offset;
    }
}

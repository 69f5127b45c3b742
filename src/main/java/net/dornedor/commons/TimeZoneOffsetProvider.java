package net.dornedor.commons;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import net.dornedor.Func0;
import net.dornedor.LambdaBase;

/**
 * Provides the current time zone's offset from UTC in milliseconds, accounting for DST.
 */
public final class TimeZoneOffsetProvider extends LambdaBase implements Func0 {
    public static final TimeZoneOffsetProvider INSTANCE = new TimeZoneOffsetProvider();

    public TimeZoneOffsetProvider() {
        super(0);
    }

    @Override
    public Object invoke() {
        // Raw offset plus DST savings while daylight time is in effect, so bookmarks group by local day
        TimeZone timeZone = new GregorianCalendar().getTimeZone();
        // Evaluated only against the current instant. A zone with raw offset 3600000 and DST
        // savings 3600000 returns 7200000 in summer, and that value is also applied to bookmarks
        // dated in winter.
        return timeZone.getRawOffset() + (timeZone.inDaylightTime(new Date()) ? timeZone.getDSTSavings() : 0);
    }
}

package net.dornedor.commons;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import net.dornedor.o90;
import net.dornedor.zz;

public final class TimeZoneOffsetProvider extends o90 implements zz {
    public static final TimeZoneOffsetProvider INSTANCE = new TimeZoneOffsetProvider();

    public TimeZoneOffsetProvider() {
        super(0);
    }

    /**
     * Adds the DST saving only if it applies now, so past timestamps also get the current offset.
     * For UTC+1 during DST: 3600000 + 3600000 = 7200000.
     */
    @Override
    public final Object a() {
        final TimeZone tzFrom = new GregorianCalendar().getTimeZone();

        int offset = tzFrom.getRawOffset();
        if (tzFrom.inDaylightTime(new Date())) {
            offset += tzFrom.getDSTSavings();
        }

        return offset;
    }
}

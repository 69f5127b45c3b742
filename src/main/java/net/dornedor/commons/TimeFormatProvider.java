package net.dornedor.commons;

import java.text.SimpleDateFormat;

import net.dornedor.o90;
import net.dornedor.zz;

/**
 * Supplies the time format in the default locale's style.
 */
public final class TimeFormatProvider extends o90 implements zz {
    public static final TimeFormatProvider INSTANCE = new TimeFormatProvider();

    public TimeFormatProvider() {
        super(0);
    }

    @Override
    public final Object a() {
        return SimpleDateFormat.getTimeInstance();
    }
}

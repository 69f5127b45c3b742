package net.dornedor.commons;

import java.text.SimpleDateFormat;

import net.dornedor.o90;
import net.dornedor.zz;

/**
 * Supplies the date format in the default locale's style.
 */
public final class DateFormatProvider extends o90 implements zz {
    public static final DateFormatProvider INSTANCE = new DateFormatProvider();

    public DateFormatProvider() {
        super(0);
    }

    @Override
    public final Object a() {
        return SimpleDateFormat.getDateInstance();
    }
}

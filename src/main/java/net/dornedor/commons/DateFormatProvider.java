package net.dornedor.commons;

import java.text.SimpleDateFormat;

import net.dornedor.Func0;
import net.dornedor.LambdaBase;

/** Creates a locale-aware date format instance for date label formatting. */
public final class DateFormatProvider extends LambdaBase implements Func0 {
    public static final DateFormatProvider INSTANCE = new DateFormatProvider();

    public DateFormatProvider() {
        super(0);
    }

    @Override
    public Object invoke() {
        // Uses the default locale and default style as they are at the time of the call.
        return SimpleDateFormat.getDateInstance();
    }
}

package net.dornedor.commons;

import java.text.SimpleDateFormat;

import net.dornedor.NullaryFunction;
import net.dornedor.LambdaBase;

/**
 * Supplies the date format in the default locale's style.
 */
public final class DateFormatProvider extends LambdaBase implements NullaryFunction {
    public static final DateFormatProvider INSTANCE = new DateFormatProvider();

    public DateFormatProvider() {
        super(0);
    }

    /** Creates a locale-aware date format instance for date label formatting. */
    @Override
    public Object invoke() {
        // Uses the default locale and default style as they are at the time of the call.
        return SimpleDateFormat.getDateInstance();
    }
}

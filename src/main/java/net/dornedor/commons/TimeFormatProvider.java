/*
 * Supplies a time-only DateFormat in the default style and locale, obtained from
 * SimpleDateFormat.getTimeInstance, which the activity reads through timeFormatter.
 */
package net.dornedor.commons;

import java.text.SimpleDateFormat;

import net.dornedor.LambdaBase;
import net.dornedor.NullaryFunction;

public final class TimeFormatProvider extends LambdaBase implements NullaryFunction {
    public static final TimeFormatProvider INSTANCE = new TimeFormatProvider();

    public TimeFormatProvider() {
        super(0);
    }

    @Override
    public final Object invoke() {
        return SimpleDateFormat.getTimeInstance();
    }
}

// Stand-in (web-view library, see WebAgent): holds the progress indicator, if one is used.
package net.dornedor;

public class IndicatorHolder {
    public final Indicator indicator;

    public IndicatorHolder(Indicator indicator) {
        this.indicator = indicator;
    }
}

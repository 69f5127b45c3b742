// Stand-in (web-view library, see WebAgent): the thin page-load progress bar above the WebView.
package net.dornedor;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

public class Indicator extends ProgressBar {
    public Indicator(Context context) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        setMax(100);
        setVisibility(View.GONE);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    // Page progress 0..100: hidden once the page has loaded.
    public void setProgress(int progress) {
        super.setProgress(progress);
        setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
    }
}

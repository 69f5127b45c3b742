/*
 * Finishes the DownloaderActivity it was built with whenever its view is clicked, so tapping the
 * toolbar's arrow leaves the download list.
 */
package net.dornedor;

import android.view.View;

import net.dornedor.commons.DownloaderActivity;

/** The toolbar's navigation arrow: closes the download list. */
public final class NavigationClickListener implements View.OnClickListener {
    public final DownloaderActivity activity;

    public NavigationClickListener(DownloaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}

package net.dornedor;

import android.view.View;

import net.dornedor.commons.DownloaderActivity;

/** The action text names the list's filter; a tap on it opens the filter menu. */
public final class ActionTextClickListener implements View.OnClickListener {
    public final DownloaderActivity activity;

    public ActionTextClickListener(DownloaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (activity.filterDialog != null) activity.filterDialog.show();
    }
}

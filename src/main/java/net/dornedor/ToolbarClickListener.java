package net.dornedor;

import android.view.View;

import net.dornedor.commons.DownloaderActivity;

/** A tap on the toolbar scrolls the download list back to the top. */
public final class ToolbarClickListener implements View.OnClickListener {
    public final DownloaderActivity activity;

    public ToolbarClickListener(DownloaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.binding.recyclerView.smoothScrollToPosition(0);
    }
}

package net.dornedor.commons;

import android.view.View;
import android.widget.TextView;

import net.dornedor.ne1;
import net.dornedor.o00;
import net.dornedor.o90;

public final class FilterSelectAction extends o90 implements o00 {
    public final DownloaderActivity activity;
    public final DownloaderActivity.FilterMode mode;
    public final View label;
    public final int textRes;

    public FilterSelectAction(DownloaderActivity activity, DownloaderActivity.FilterMode mode, View label, int textRes) {
        super(2);
        this.activity = activity;
        this.mode = mode;
        this.label = label;
        this.textRes = textRes;
    }

    @Override
    public final Object o(Object dialog, Object view) {
        // filterMode must be set before queryDownloads, which reads it. Re-querying with null
        // drops any search text.
        activity.filterMode = mode;

        ((TextView) label).setText(activity.getText(textRes));

        final DownloaderActivity.DownloadAdapter adapter = activity.adapter;

        if (adapter != null) {
            adapter.list = activity.queryDownloads(null);
            adapter.d();
            adapter.refreshStatus();
        }

        return ne1.a;
    }
}

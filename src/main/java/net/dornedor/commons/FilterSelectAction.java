/*
 * Applies a chosen status filter. It stores the mode on the activity and sets the label to
 * textRes. Then it reloads the adapter's list under that mode with no search text, rebinds every
 * row and rebuilds the position sets.
 */
package net.dornedor.commons;

import android.view.View;
import android.widget.TextView;

import net.dornedor.VoidResult;
import net.dornedor.Callback2;
import net.dornedor.LambdaBase;

public final class FilterSelectAction extends LambdaBase implements Callback2 {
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
    public final Object invoke(Object dialog, Object view) {
        activity.filterMode = mode;

        ((TextView) label).setText(activity.getText(textRes));

        final DownloaderActivity.DownloadAdapter adapter = activity.adapter;

        if (adapter != null) {
            adapter.list = activity.queryDownloads(null);
            // The selected positions index into the old list.
            adapter.selectedPositions.clear();
            adapter.notifyDataSetChanged();
            adapter.refreshStatus();
        }

        return VoidResult.INSTANCE;
    }
}

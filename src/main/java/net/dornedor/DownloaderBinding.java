/*
 * Holds five views of the download list layout that the caller has already looked up and passed
 * in. It finds nothing itself, so each field is exactly what the constructor was given, null
 * included.
 */
package net.dornedor;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/** The views of the download list's layout (activity_downloader). */
public final class DownloaderBinding {
    public final LinearLayout root;
    public final TextView actionText;
    public final RecyclerView recyclerView;
    public final TextView runningText;
    public final TextView headerText;

    public DownloaderBinding(LinearLayout root, TextView actionText, RecyclerView recyclerView, TextView runningText,
                             TextView headerText) {
        this.root = root;
        this.actionText = actionText;
        this.recyclerView = recyclerView;
        this.runningText = runningText;
        this.headerText = headerText;
    }
}

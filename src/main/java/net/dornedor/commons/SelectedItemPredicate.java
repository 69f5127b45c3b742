/*
 * A one-argument function over the download list: invoke reads the adapter's selectedPositions
 * afresh at each call and tells whether the position is in it.
 */
package net.dornedor.commons;

import net.dornedor.LambdaBase;
import net.dornedor.UnaryFunction;

/** True for the positions selected in the download list. */
public final class SelectedItemPredicate extends LambdaBase implements UnaryFunction<Integer, Boolean> {
    public final DownloaderActivity.DownloadAdapter adapter;

    public SelectedItemPredicate(DownloaderActivity.DownloadAdapter adapter) {
        super(1);
        this.adapter = adapter;
    }

    @Override
    public Boolean invoke(Integer position) {
        return adapter.selectedPositions.contains(position);
    }
}

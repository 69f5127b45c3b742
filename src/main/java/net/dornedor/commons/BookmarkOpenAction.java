package net.dornedor.commons;

import android.view.View;

import net.dornedor.Callback2;
import net.dornedor.LambdaBase;
import net.dornedor.UiUtils;
import net.dornedor.VoidResult;

/** A tap on a bookmark opens its page in the main screen and closes the list. */
public final class BookmarkOpenAction extends LambdaBase implements Callback2<View, Integer, VoidResult> {
    public final BookmarkActivity.BookmarkAdapter adapter;
    public final BookmarkActivity activity;

    public BookmarkOpenAction(BookmarkActivity.BookmarkAdapter adapter, BookmarkActivity activity) {
        super(2);
        this.adapter = adapter;
        this.activity = activity;
    }

    @Override
    public VoidResult invoke(View view, Integer position) {
        UiUtils.openUrl(activity, adapter.bookmarks.get(position).url, true);
        return VoidResult.INSTANCE;
    }
}

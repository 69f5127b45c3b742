package net.dornedor.commons;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import net.dornedor.Callback2;
import net.dornedor.LambdaBase;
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
        String url = adapter.bookmarks.get(position).url;
        // MainActivity opens the data of a VIEW intent (see its onCreate and onNewIntent).
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), activity, MainActivity.class);
        activity.startActivity(intent);
        activity.finish();
        return VoidResult.INSTANCE;
    }
}

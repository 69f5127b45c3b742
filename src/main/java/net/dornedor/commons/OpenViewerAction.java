/*
 * Single-argument callback that starts PhotoViewPager for result with code 8080, the code
 * PhotoViewTransition.onActivityResult handles by opening a returned "ur" URL or scrolling to a
 * returned "l" index. Its argument, when not null, is called with the finished Intent just before
 * launch.
 */
package net.dornedor.commons;

import android.content.Intent;

import androidx.activity.ComponentActivity;

import net.dornedor.Callback;
import net.dornedor.LambdaBase;
import net.dornedor.VoidResult;

/**
 * Starts PhotoViewPager with the same u, p, w, h, s and k extras that PhotoViewTransition.onCreate
 * reads, plus "i" taken from getAdapterPosition().
 */
public final class OpenViewerAction extends LambdaBase implements Callback {
    public final PhotoViewTransition transition;
    public final PhotoViewTransition.PageViewHolder holder;

    public OpenViewerAction(PhotoViewTransition transition, PhotoViewTransition.PageViewHolder holder) {
        super(1);
        this.transition = transition;
        this.holder = holder;
    }

    @Override
    public final Object call(Object v) {
        // May be null; a non-null setter runs after every extra is put, so it can add or replace
        // any of them.
        Callback intentSetter = (Callback)v;
        ComponentActivity transition = this.transition;

        // Must match the value onActivityResult tests, or the pager's result is ignored.
        int requestCode = 8080;

        Intent intent = new Intent(transition, PhotoViewPager.class);
        int DEFAULT_INDEX = PhotoViewPager.DEFAULT_INDEX;

        PhotoViewTransition.PageViewHolder holder = this.holder;
        intent.putExtra("u", holder.pageData.originalUrls);
        intent.putExtra("p", holder.pageData.previewUrls);
        intent.putExtra("w", holder.pageData.widths);
        intent.putExtra("h", holder.pageData.heights);
        intent.putExtra("s", holder.referer);
        intent.putExtra("i", holder.getAdapterPosition());
        intent.putExtra("k", holder.workId);

        if (intentSetter != null) {
            intentSetter.call(intent);
        }

        transition.startActivityForResult(intent, requestCode);
        return VoidResult.INSTANCE;
    }
}

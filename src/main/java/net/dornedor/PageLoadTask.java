package net.dornedor;

import net.dornedor.commons.PhotoViewTransition;

/**
 * Loads one row's page, off the main thread, with the work's referer. The row decodes what
 * arrives; a failure only ends the row's progress.
 */
public final class PageLoadTask implements Runnable {
    public final String url;
    public final PhotoViewTransition transition;
    public final PhotoViewTransition.PageAdapter adapter;
    public final PhotoViewTransition.PageViewHolder holder;
    public final int position;

    public PageLoadTask(String url, PhotoViewTransition transition, PhotoViewTransition.PageAdapter adapter, PhotoViewTransition.PageViewHolder holder, int position) {
        this.url = url;
        this.transition = transition;
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void run() {
        ImageLoader.fetch(transition, url, adapter.referer, stream -> {
            holder.decodeImage(stream, position);
            return VoidResult.INSTANCE;
        }, () -> {
            transition.mainHandler.post(new BitmapApplyTask(holder, null));
            return VoidResult.INSTANCE;
        }, (read, max) -> !transition.isDestroyed());
    }
}

package net.dornedor;

import java.io.FileInputStream;

import net.dornedor.commons.PhotoViewPager;
import net.dornedor.commons.PostFailCallback;
import net.dornedor.commons.PostStreamCallback;
import net.dornedor.commons.ProgressCallback;

/**
 * Loads a page's preview, off the main thread. The stream and a failure are handed to the main
 * thread; onStream shows the picture.
 */
public final class PreviewTask implements Runnable {
    public final PhotoViewPager.PhotoSlot slot;
    public final PhotoViewPager pager;
    public final UnaryFunction<FileInputStream, VoidResult> onStream;
    public final int kind;

    public PreviewTask(PhotoViewPager.PhotoSlot slot, PhotoViewPager pager, UnaryFunction<FileInputStream, VoidResult> onStream, int kind) {
        this.slot = slot;
        this.pager = pager;
        this.onStream = onStream;
        this.kind = kind;
    }

    @Override
    public void run() {
        ImageLoader.fetch(pager, slot.url, slot.refUrl, new PostStreamCallback(onStream, slot, pager), new PostFailCallback(slot, pager), new ProgressCallback(slot));
    }
}

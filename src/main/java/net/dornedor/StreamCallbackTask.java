package net.dornedor;

import java.io.FileInputStream;

import net.dornedor.commons.PhotoViewPager;

/**
 * Main-thread end of a preview load: onStream shows the picture. Once it shows, the page's preview
 * is done, and with the setting "aloi" the original is loaded at once.
 */
public final class StreamCallbackTask implements Runnable {
    public final PhotoViewPager.PhotoSlot slot;
    public final UnaryFunction<FileInputStream, VoidResult> onStream;
    public final FileInputStream stream;
    public final PhotoViewPager pager;

    public StreamCallbackTask(PhotoViewPager.PhotoSlot slot, UnaryFunction<FileInputStream, VoidResult> onStream, FileInputStream stream, PhotoViewPager pager) {
        this.slot = slot;
        this.onStream = onStream;
        this.stream = stream;
        this.pager = pager;
    }

    @Override
    public void run() {
        onStream.invoke(stream);
        if (slot.loadState == PhotoViewPager.LoadState.PREVIEW_PROGRESS && slot.photoView.getDrawable() != null) {
            slot.loadState = PhotoViewPager.LoadState.PREVIEW_DONE;
            if (pager.autoLoadOriginal) slot.loadOriginal();
        }
    }
}

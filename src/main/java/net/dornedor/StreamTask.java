package net.dornedor;

import android.graphics.Matrix;

import java.io.FileInputStream;

import net.dornedor.commons.PhotoViewPager;

/**
 * Main-thread end of an original's load: shows it at the zoom the preview had.
 */
public final class StreamTask implements Runnable {
    public final PhotoViewPager.PhotoSlot slot;
    public final int kind;
    public final FileInputStream stream;

    public StreamTask(PhotoViewPager.PhotoSlot slot, int kind, FileInputStream stream) {
        this.slot = slot;
        this.kind = kind;
        this.stream = stream;
    }

    @Override
    public void run() {
        var zoom = new Matrix();
        slot.photoView.getSuppMatrix(zoom);
        slot.showBitmap(stream, zoom);
        Streams.closeQuietly(stream);
        // showBitmap turns a picture that can't be decoded back to PREVIEW_DONE
        if (slot.loadState == PhotoViewPager.LoadState.ORG_PROGRESS)
            slot.loadState = PhotoViewPager.LoadState.ORG_DONE;
    }
}

package net.dornedor;

import android.graphics.BitmapFactory;
import android.view.View;

import java.io.FileInputStream;
import java.io.IOException;

import net.dornedor.commons.CommonUtils;
import net.dornedor.commons.PhotoViewPager;
import net.dornedor.commons.R;

/**
 * Processes one page, off the main thread: downloads its original (sent with the page's referer)
 * and measures it. The outcome goes to the main thread: DONE, with the result for the controls
 * panel (first text: the original's link; second: its pixel size and byte count), or FAILED, with
 * the reason in extraText when there is one.
 */
public final class ProcessTask implements Runnable {
    public final PhotoViewPager.PhotoSlot slot;
    public final PhotoViewPager pager;

    public ProcessTask(PhotoViewPager.PhotoSlot slot, PhotoViewPager pager) {
        this.slot = slot;
        this.pager = pager;
    }

    @Override
    public void run() {
        ImageLoader.fetch(pager, slot.originalUrl, slot.refUrl, stream -> {
            measure(stream);
            return VoidResult.INSTANCE;
        }, () -> {
            pager.mainHandler.post(() -> finish(null, null));
            return VoidResult.INSTANCE;
        }, (read, max) -> !slot.released);
    }

    private void measure(FileInputStream stream) {
        try {
            long size = stream.getChannel().size();
            var bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(stream.getFD(), null, bounds);
            // a file that is no picture has no size: it failed
            String details = bounds.outWidth <= 0 ? null
                    : pager.getString(R.string.msg_processed, bounds.outWidth, bounds.outHeight, CommonUtils.formatBytes(size));
            pager.mainHandler.post(() -> finish(details, null));
        } catch (IOException e) {
            pager.mainHandler.post(() -> finish(null, ": " + e.getMessage()));
        } finally {
            Streams.closeQuietly(stream);
        }
    }

    // main thread
    private void finish(String details, String reason) {
        if (details == null) {
            slot.downloadState = PhotoViewPager.DownloadState.FAILED;
            slot.extraText = reason;
        } else {
            slot.downloadState = PhotoViewPager.DownloadState.DONE;
            slot.onReady = () -> {
                showResult(details);
                return VoidResult.INSTANCE;
            };
        }
        slot.updateStatusText();
    }

    /**
     * Fills the controls panel. With CLICK_AND_SHOW the second text waits for a click on the first
     * (FirstTextClick); SHOW_ALL shows both at once.
     */
    private void showResult(String details) {
        var controls = pager.binding.controls;
        controls.firstText.setText(slot.originalUrl);
        controls.secondText.setText(details);
        controls.secondScroll.setVisibility(pager.showMode == PhotoViewPager.ShowMode.SHOW_ALL ? View.VISIBLE : View.GONE);
        controls.root.setVisibility(View.VISIBLE);
    }
}

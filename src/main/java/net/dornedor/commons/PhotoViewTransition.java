/*
 * Activity listing a work's pages as a single vertical column. onCreate requires the p, u, w, h
 * and k extras, and finishes with an error toast if any is missing; otherwise it wraps them in a
 * Models.PhotoSet and installs a PageAdapter. Binding a row sizes it from the page's known or
 * URL-derived dimensions and submits a PageLoadTask to the adapter's executor. decodeImage takes
 * an opened stream with the position a load was started for, drops it if the row has moved on, and
 * posts the bitmap to the main thread. Each holder's tap opens the pager through OpenViewerAction,
 * whose result comes back in onActivityResult, and permission results are forwarded to
 * downloadHelper.
 */
package net.dornedor.commons;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.FileInputStream;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import net.dornedor.BaseActivity;
import net.dornedor.BitmapApplyTask;
import net.dornedor.CallbackClickListener;
import net.dornedor.ImageDownloader;
import net.dornedor.ImageLoader;
import net.dornedor.Streams;
import net.dornedor.LambdaBase;
import net.dornedor.LazyValue;
import net.dornedor.PageLoadTask;
import net.dornedor.PageLongClickListener;
import net.dornedor.PhotoListBinding;
import net.dornedor.NullaryFunction;
import net.dornedor.RegexMatch;
import net.dornedor.RegexPattern;
import net.dornedor.UiUtils;
import net.dornedor.KeyValuePair;
import net.dornedor.commons.ObjectBox.Download;

public final class PhotoViewTransition extends BaseActivity {
    public static final int ZERO_VALUE;

    /**
     * Null until onCreate inflates the layout; onActivityResult scrolls its recyclerView.
     */
    public PhotoListBinding binding;

    /**
     * ScreenWidthLambda calls getWindow(), which is still null while field initializers run before
     * the activity is attached, so the lambda is wrapped here rather than called; onBindViewHolder
     * reads it through getValue.
     */
    public final LazyValue screenWidthProvider = new LazyValue(new ScreenWidthLambda());

    /**
     * Likewise, ThumbnailSizeLambda needs getResources(), which cannot be used before attachment.
     */
    public final LazyValue thumbnailSizeProvider = new LazyValue(new ThumbnailSizeLambda());

    /**
     * Main-looper handler: decodeImage posts BitmapApplyTask through it so view updates happen on
     * the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Built around this activity; onRequestPermissionsResult forwards every permission result to
     * it.
     */
    public final ImageDownloader.PermissionRunner downloadHelper = new ImageDownloader.PermissionRunner(this);

    static {
        ZERO_VALUE = 0;
    }

    // Supplies the width of the window's decor view
    private final class ScreenWidthLambda extends LambdaBase implements NullaryFunction {
        ScreenWidthLambda() {
            super(0);
        }

        @Override
        public final Object invoke() {
            // Returns 0 until the decor view has been laid out.
            return getWindow().getDecorView().getWidth();
        }
    }

    // Supplies twice the thumbnail dimension in pixels
    private final class ThumbnailSizeLambda extends LambdaBase implements NullaryFunction {
        ThumbnailSizeLambda() {
            super(0);
        }

        @Override
        public final Object invoke() {
            // getDimension already converts to pixels; for example, 150.5px times 2 is 301.0,
            // truncated to 301.
            return Integer.valueOf((int) (getResources().getDimension(R.dimen.big_thumb_size) * 2f));
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 8080 is OpenViewerAction's request code; cancelled or other results fall through
        // untouched.
        if (requestCode == 8080 && resultCode == Activity.RESULT_OK) {
            Bundle result = data != null ? data.getExtras() : null;
            if (result == null) {
                return;
            }
            // A returned "ur" URL takes priority; the "l" index is only read when no URL came
            // back.
            String redirectUrl = result.getString("ur");
            if (redirectUrl != null) {
                UiUtils.openUrl(this, redirectUrl, true);
            } else {
                // The -1 default means no index was returned, so no scroll happens.
                int index = result.getInt("l", -1);
                if (index >= 0) {
                    PhotoListBinding currentBinding = binding;
                    RecyclerView rv;
                    if (currentBinding == null) {
                        rv = null;
                    } else {
                        rv = currentBinding.recyclerView;
                    }
                    rv.scrollToPosition(index);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        this.downloadHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public final void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            showErrorAndFinish();
            return;
        }
        // The referer "s" is not required; a null value is passed on to the adapter as-is.
        String refererUrl = extras.getString("s");
        String[] pageUrls = extras.getStringArray("p");
        if (pageUrls == null) {
            showErrorAndFinish();
            return;
        }
        String[] fullUrls = extras.getStringArray("u");
        if (fullUrls == null) {
            showErrorAndFinish();
            return;
        }
        int[] widths = extras.getIntArray("w");
        if (widths == null) {
            showErrorAndFinish();
            return;
        }
        int[] heights = extras.getIntArray("h");
        if (heights == null) {
            showErrorAndFinish();
            return;
        }
        String workId = extras.getString("k");
        if (workId == null) {
            showErrorAndFinish();
            return;
        }
        byte[] bytes = SharedState.bytes;
        SharedState.text = "";
        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent; the layout's root view is the RecyclerView, which the cast
        // and the binding below rely on.
        View inflatedView = inflater.inflate(R.layout.activity_pe, null, false);
        Objects.requireNonNull(inflatedView, "rootView");
        RecyclerView recyclerView = (RecyclerView) inflatedView;
        binding = new PhotoListBinding(recyclerView, recyclerView);
        setContentView(recyclerView);
        PhotoListBinding currentBinding = binding;
        RecyclerView recyclerView2;
        if (currentBinding == null) {
            recyclerView2 = null;
        } else {
            recyclerView2 = currentBinding.recyclerView;
        }
        // Span count 1 makes the grid a single column of full-width pages.
        recyclerView2.setLayoutManager(new GridLayoutManager(this, 1));
        // PhotoSet arguments are preview, original, width and height, in that order; rows use
        // previewUrls while the preloader uses originalUrls.
        Models.PhotoSet pageData = new Models.PhotoSet(pageUrls, fullUrls, widths, heights);
        recyclerView2.setAdapter(new PageAdapter(pageData, refererUrl, workId));
    }

    /**
     * Shared exit for every missing required extra; finish() runs before any content view is set.
     */
    public final void showErrorAndFinish() {
        UiUtils.showToast(this, getText(R.string.generic_error), Toast.LENGTH_SHORT);
        finish();
    }

    /**
     * Rows index all four arrays of pageData by position, so widths, heights and originalUrls must be
     * at least as long as previewUrls.
     */
    public final class PageAdapter extends RecyclerView.Adapter {
        public final Models.PhotoSet pageData;
        public final String referer;
        public final String workId;
        /**
         * One preloader over originalUrls, shared by every holder this adapter creates.
         */
        public final ImageLoader.Preloader downloader;
        /**
         * Runs each row's PageLoadTask off the main thread.
         */
        public final ThreadPoolExecutor executor;

        public PageAdapter(Models.PhotoSet pageData, String referer, String workId) {
            this.pageData = pageData;
            this.referer = referer;
            this.workId = workId;
            executor = Utils.newExecutor();
            downloader = new ImageLoader.Preloader(pageData.originalUrls, referer, PhotoViewTransition.this, mainHandler, workId);
        }

        @Override
        public final int getItemCount() {
            return pageData.previewUrls.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PageViewHolder holderView = (PageViewHolder) holder;
            Models.PhotoSet pageData = this.pageData;
            String url = pageData.previewUrls[position];
            int width = pageData.widths[position];
            int height = pageData.heights[position];

            // Zero or negative sizes from the w/h extras are recovered from the preview URL, using
            // the named groups w and h of ImageUrls.SIZE_PATTERN.
            if (width <= 0 || height <= 0) {
                ImageLoader fetcher = ImageLoader.instance;
                String input = url;
                RegexPattern pattern = ImageUrls.SIZE_PATTERN;
                RegexMatch matcher = new RegexMatch(pattern, input);
                KeyValuePair dimensions = null;
                // matches() needs the whole URL to fit the pattern, not just a substring.
                if (matcher.matcher.matches()) {
                    try {
                        // parseInt throws on a value it cannot parse, and the catch then leaves
                        // dimensions null.
                        dimensions = new KeyValuePair<>(Integer.parseInt(matcher.group("w")), Integer.parseInt(matcher.group("h")));
                    } catch (Exception e) {
                        // Unparsable size; the default below applies
                    }
                }
                if (dimensions != null) {
                    width = (int) dimensions.first;
                    height = (int) dimensions.second;
                    fetcher = ImageLoader.instance;
                }
            }

            // The 100x100 fallback gives a square aspect ratio and keeps width nonzero for the
            // division below.
            if (width <= 0 || height <= 0) {
                height = 100;
                width = 100;
            }

            // A recycled holder may still have a load queued. cancel(false) does not interrupt a
            // running load, so decodeImage drops results whose position differs from getAdapterPosition().
            Future pendingTask = holderView.pendingTask;
            if (pendingTask != null) {
                pendingTask.cancel(false);
            }

            ImageView imageView = holderView.imageView;
            // Clearing the drawable keeps a recycled row from showing the previous page while the
            // new one loads.
            imageView.setImageDrawable(null);

            PhotoViewTransition transition = PhotoViewTransition.this;
            Integer thumbSize = (Integer) transition.thumbnailSizeProvider.getValue();
            Integer screenWidth = (Integer) transition.screenWidthProvider.getValue();
            // Scales the page to the screen width while keeping its aspect ratio: a 1000x1500 page
            // on a 1080px-wide screen gives 1500*1080/1000 = 1620.
            int calculatedHeight = (height * screenWidth) / width;

            // The reserved minimum height is the larger of that value and twice the thumbnail
            // size, e.g. max(300, 1620) = 1620, so the row takes its space before the bitmap
            // arrives.
            if (thumbSize < calculatedHeight) {
                thumbSize = calculatedHeight;
            }
            imageView.setMinimumHeight(thumbSize);

            ProgressBar progressBar = holderView.progressBar;
            progressBar.setVisibility(View.VISIBLE);

            ThreadPoolExecutor executor2 = executor;
            String taskUrl = url;
            // The bound position is passed with the task; decodeImage compares such a position
            // with getAdapterPosition() to drop loads for a row the holder no longer shows.
            Future future = executor2.submit(new PageLoadTask(taskUrl, PhotoViewTransition.this, this, holderView, position));
            // Kept so the next bind of this holder can cancel it.
            holderView.pendingTask = future;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Object obj = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from((Context) obj);

            int layoutId = R.layout.layout_item_giid_ellipsis_image;
            boolean attachToRoot = false;
            // attachToRoot is false because RecyclerView attaches item views itself; passing
            // parent still applies the XML layout params.
            View inflated = (View)inflater.inflate(layoutId, parent, attachToRoot);

            // Each holder receives the adapter's pageData, referer and workId, plus its single
            // shared preloader.
            return new PageViewHolder(inflated, pageData, referer, workId, downloader);
        }
    }

    public final class PageViewHolder extends RecyclerView.ViewHolder {
        public static final int ZERO_VALUE = 0;

        public final Models.PhotoSet pageData;
        public final String referer;
        public final String workId;
        public final ImageLoader.Preloader downloader;

        public final ImageView badgeView;
        public final ImageView imageView;
        public final ProgressBar progressBar;

        /**
         * Last load submitted by onBindViewHolder, replaced on each bind.
         */
        public Future<?> pendingTask;

        public PageViewHolder(View view, Models.PhotoSet pageData, String referer, String workId, ImageLoader.Preloader downloader) {
            super(view);
            this.pageData = pageData;
            this.referer = referer;
            this.workId = workId;
            this.downloader = downloader;

            View findViewById = view.findViewById(R.id.imageView);
            ImageView imageView = (ImageView)findViewById;
            this.imageView = imageView;

            View progressView = view.findViewById(R.id.progressBar);
            ProgressBar progressBar = (ProgressBar)progressView;
            this.progressBar = progressBar;

            View badgeView = view.findViewById(R.id.animationBadge);
            ImageView badgeImageView = (ImageView)badgeView;
            this.badgeView = badgeImageView;

            // One OpenViewerAction is shared by the tap listener and the long-press listener.
            OpenViewerAction openViewerAction = new OpenViewerAction(PhotoViewTransition.this, this);
            imageView.setOnClickListener(new CallbackClickListener(1, openViewerAction));
            imageView.setOnLongClickListener(new PageLongClickListener(PhotoViewTransition.this, this, openViewerAction));
        }

        /**
         * Lets the static startDownload reach the enclosing activity of the holder it is given.
         */
        private PhotoViewTransition outerTransition() {
            return PhotoViewTransition.this;
        }

        /**
         * Callers pass type 2 for a previewUrls link and 1 for an originalUrls link. picId records the row
         * position.
         */
        public static final void startDownload(PageViewHolder holder, String url, int position, int downloadType) {
            // Unlike the work-level Download in DownloadPreferenceAction, this one names a single
            // page by url, referer and row.
            Download download = new Download();
            download.url = url;
            download.refUrl = holder.referer;
            download.workId = holder.workId;
            download.picId = position;
            download.type = downloadType;

            UiUtils.enqueueDownload(holder.outerTransition(), download, new DownloadResultCallback(position, url, download, holder, holder.outerTransition()));
        }

        /**
         * Closes the stream on every path: stale position, successful decode or failure.
         */
        public final void decodeImage(FileInputStream fis, int pos) {
            try {
                // A holder rebound since the load began reports a different position, so the stale
                // stream is closed and nothing is shown.
                if (pos != getAdapterPosition()) {
                    Streams.closeQuietly(fis);
                    return;
                }

                // Decoding runs on the calling thread from the stream's file descriptor; only
                // applying the bitmap is posted to mainHandler.
                Bitmap bitmap = UiUtils.decodeBitmap(fis.getFD(), 67108864L);
                Streams.closeQuietly(fis);

                mainHandler.post(new BitmapApplyTask(this, bitmap));
            } catch (Throwable thrown) {
                Streams.closeQuietly(fis);
                // The Throwable, checked or not, propagates unchanged once the stream is closed.
                throw sneakyThrow(thrown);
            }
        }

        // Rethrows a checked exception without declaring it
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to T is erased, so it checks nothing and the original Throwable is what
            // gets thrown; the RuntimeException return type only lets callers write throw.
            throw (T) thrown;
        }
    }
}

/*
 * Shows one photo full screen, first from a cached preview when one exists and then from the
 * original, which it downloads. onCreate reads the original URL, preview URL and referer from the
 * extras and looks up the cached preview on AppConfig.executor. It posts the result to the
 * handler, which either shows the preview or starts loadImage. loadState records which image is
 * showing: a late preview never replaces the original, and closing gestures wait for ORG_DONE. The
 * loading flag allows only one download at a time, and pendingSave lets a save requested early run
 * once the original is displayed.
 */
package net.dornedor.commons;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flyco.roundview.RoundTextView;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;

import net.dornedor.AppConfig;
import net.dornedor.BaseActivity;
import net.dornedor.DialogBuilder;
import net.dornedor.FileUtils;
import net.dornedor.ImageDownloader;
import net.dornedor.ImageLoader;
import net.dornedor.NetworkUtils;

public class PhotoViewer extends BaseActivity {

    /**
     * Only moves forward: PLACEHOLDER becomes PREVIEW_DONE when the cached preview is shown, and
     * ORG_DONE once the original is displayed.
     */
    public enum LoadState {
        PLACEHOLDER,
        PREVIEW_DONE,
        ORG_DONE
    }

    /**
     * Runs save work once storage permission is granted, and relies on onRequestPermissionsResult
     * being forwarded to it.
     */
    public ImageDownloader.PermissionRunner storage = new ImageDownloader.PermissionRunner(this);

    public RoundTextView loadButton;
    public RoundTextView viewButton;
    public PhotoView photoView = null;
    public Handler handler = new Handler();
    public ProgressBar progressBar = null;
    public TextView progressText = null;
    public LoadState loadState = LoadState.PLACEHOLDER;
    /**
     * The cached original that saving copies from, set just before it is displayed.
     */
    public File cachedFile = null;
    public boolean buttonsShown = false;
    public boolean pendingSave = false;
    /**
     * Set by loadImage and cleared on success or in showLoadError, so repeated clicks during a
     * download start nothing.
     */
    public boolean loading = false;

    /**
     * Clearing loading lets a later click or long-press save start a new attempt.
     */
    public final void showLoadError() {
        progressText.setVisibility(View.GONE);
        showToast(getText(R.string.load_failed));
        loading = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_viewer);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String previewUrl;
        String originalUrl;
        String referer;
        // Missing extras or URLs end setup before any view is looked up, so this path shows the
        // toast directly instead of calling showLoadError, which uses progressText.
        if (extras == null) {
            showToast(getText(R.string.load_failed));
            loading = false;
            return;
        } else {
            originalUrl = extras.getString("u");
            previewUrl = extras.getString("p");
            referer = extras.getString("s");
            if (previewUrl == null || originalUrl == null) {
                showToast(getText(R.string.load_failed));
                loading = false;
                return;
            }
        }

        photoView = findViewById(R.id.photo_view);
        progressBar = findViewById(R.id.progress);
        progressText = findViewById(R.id.progress_text);
        progressText.setVisibility(View.GONE);
        loadButton = findViewById(R.id.load_photo);
        viewButton = findViewById(R.id.view_thumb);
        // Sets the 0% text while progressText is still hidden; loadImage makes it visible.
        setDownloadProgress(0);
        setViewMode(true);
        ImageLoader.prefetch(originalUrl);
        viewButton.setOnClickListener(v -> {
            if (loadState == LoadState.ORG_DONE) {
                showToast(getString(R.string.photo_loaded));
            } else {
                loadImage(originalUrl, referer);
            }
        });
        loadButton.setOnClickListener(v -> saveOrLoad(originalUrl, referer));
        String path = previewUrl;
        // The cache lookup runs off the main thread, and its result is posted back so loadState
        // and the views are changed only from the handler.
        AppConfig.executor.execute(() -> {
            File cachedImage = ImageDownloader.getCachedFile(path);
            handler.post(() -> {
                // With no cached preview, the original is fetched unless it has already arrived. A
                // preview found after the original is shown is dropped, because loadState is no
                // longer PLACEHOLDER.
                if (cachedImage == null) {
                    if (loadState != LoadState.ORG_DONE) {
                        loadImage(originalUrl, referer);
                    }
                } else if (loadState == LoadState.PLACEHOLDER) {
                    loadState = LoadState.PREVIEW_DONE;
                    if (displayImage(cachedImage)) {
                        showLoadError();
                    }
                }
            });
        });
        photoView.setMediumScale(2.0f);
        photoView.setMaximumScale(5.0f);
        // Returning false leaves the fling event to the view.
        photoView.setOnSingleFlingListener((e1, e2, velocityX, velocityY) -> {
            if (loadState == LoadState.ORG_DONE) {
                finish();
            }
            return false;
        });
        // The single save item goes through saveOrLoad, so it downloads the original first when
        // needed.
        photoView.setOnLongClickListener(v -> {
            DialogBuilder dialog = new DialogBuilder(this, null);
            dialog.positiveText = getText(R.string.positive_button_label);
            dialog.negativeText = getText(R.string.negative_button_label);
            dialog.cancelable = false;
            dialog.canceledOnTouchOutside = false;
            dialog.fullScreen = false;
            dialog.dim = false;
            DialogBuilder.OnItemClickListener listener = (source, itemView) -> saveOrLoad(originalUrl, referer);
            CharSequence text = getText(R.string.save_photo);
            dialog.items.add(text);
            dialog.itemListeners.add(listener);
            dialog.show();
            return true;
        });
        // With "aloi" set, the original loads at once, the buttons stay hidden, and a tap closes
        // the viewer once the original is shown. Otherwise a tap shows or hides the buttons.
        if (AppConfig.getBoolean("aloi", false)) {
            loadImage(originalUrl, referer);
            setViewMode(false);
            photoView.setOnClickListener(v -> {
                if (loadState == LoadState.ORG_DONE) {
                    finish();
                }
            });
        } else {
            photoView.setOnClickListener(v -> setViewMode(!buttonsShown));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        storage.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Saves when the original is displayed. Otherwise it marks pendingSave and starts the
     * download, whose success path runs the same save.
     */
    public final void saveOrLoad(String url, String referer) {
        if (loadState == LoadState.ORG_DONE) {
            storage.runWithPermission(() -> {
                File parent = new File(ImageDownloader.currentDirectory());
                // Copies into the downloader's current directory, creating it if needed, under a
                // name derived from the URL. The media-scanner broadcast lets the gallery index
                // the copy. A directory that cannot be made, or a copy that throws and is logged,
                // ends in the failure toast.
                if (parent.isDirectory() || parent.mkdirs()) {
                    String fileName = ImageLoader.fileName(url);
                    File file = new File(parent, fileName);
                    try {
                        FileUtils.copy(cachedFile, file);
                        Uri uri = Uri.fromFile(file);
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                        intent.setData(uri);
                        sendBroadcast(intent);
                        showToast(getText(R.string.save_photo_to) + file.getAbsolutePath());
                        setViewMode(false);
                        return;
                    } catch (Exception e) {
                        AppConfig.logger.log(e);
                    }
                }
                showToast(getText(R.string.save_photo_failed));
            });
        } else {
            pendingSave = true;
            loadImage(url, referer);
        }
    }

    public final void setDownloadProgress(int progress) {
        progressText.setText(getString(R.string.downloading_status, progress));
        // 100 or more hides the text, which loadImage shows again for the next download.
        if (progress >= 100) {
            progressText.setVisibility(View.GONE);
        }
    }

    public final void setViewMode(boolean showButtons) {
        loadButton.setVisibility(showButtons ? View.VISIBLE : View.GONE);
        viewButton.setVisibility(showButtons ? View.VISIBLE : View.GONE);
        buttonsShown = showButtons;
    }

    // Returns true when the file could not be decoded.
    public final boolean displayImage(File cached) {
        // Decodes twice, first reading only the bounds and then the pixels with a power-of-two
        // inSampleSize. That size is chosen so the 4-bytes-per-pixel size drops to about 64 MiB.
        // Each doubling of inSampleSize quarters the pixel count, hence the division by 2·log 2.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        String path = cached.getAbsolutePath();
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        int bytesPerPixel = 4;
        int size = options.outWidth * options.outHeight * bytesPerPixel;
        int maxSize = 64 << 20;
        if (size <= maxSize) {
            options.inSampleSize = 1;
        } else {
            // For 8000×6000 pixels, size is 192,000,000, about 2.86 times 67,108,864. log2 of that
            // is 1.52, halved it is 0.76, rounded up it is 1, so inSampleSize is 2 and the decode
            // is 4000×3000.
            options.inSampleSize = (int) Math.pow(2.0, Math.ceil((Math.log(size) - Math.log(maxSize)) / (2 * Math.log(2))));
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return true;
        } else {
            photoView.setImageBitmap(bitmap);
            // The progress bar gives way to the photo only on the first successful display;
            // nulling it makes later calls skip this.
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
                photoView.setVisibility(View.VISIBLE);
                progressBar = null;
            }
            return false;
        }
    }

    /**
     * Success, cache-miss and download failures, and decode errors are all handled on the handler,
     * and every failure ends in showLoadError.
     */
    public final void loadImage(String url, String referer) {
        if (loading) {
            return;
        }
        loading = true;

        progressText.setVisibility(View.VISIBLE);

        ImageDownloader.download(new String[]{url}, new String[]{referer}, new String[]{null}, downloaded -> {
            File cached = ImageDownloader.getCachedFile(url);
            if (cached == null) {
                handler.post(this::showLoadError);
                return;
            }
            handler.post(() -> {
                Matrix oldMatrix = null;
                // The preview's matrix is read before displayImage replaces the bitmap, so it can
                // be reapplied afterwards.
                if (loadState == LoadState.PREVIEW_DONE) {
                    oldMatrix = new Matrix();
                    photoView.getSuppMatrix(oldMatrix);
                }
                cachedFile = cached;
                if (displayImage(cached)) {
                    // A failed decode leaves loadState unchanged, and showLoadError clears loading
                    // so another attempt can start.
                    handler.post(this::showLoadError);
                } else {
                    loadState = LoadState.ORG_DONE;
                    if (oldMatrix != null && photoView.getDrawable() != null) {
                        // keep the zoom and position of the preview
                        photoView.setSuppMatrix(oldMatrix);
                    }
                    // A save requested before the original arrived runs here with the same steps
                    // as saveOrLoad.
                    if (pendingSave) {
                        storage.runWithPermission(() -> {
                            File parent = new File(ImageDownloader.currentDirectory());
                            if (parent.isDirectory() || parent.mkdirs()) {
                                String fileName = ImageLoader.fileName(url);
                                File file = new File(parent, fileName);
                                try {
                                    FileUtils.copy(cachedFile, file);
                                    Uri uri = Uri.fromFile(file);
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                                    intent.setData(uri);
                                    sendBroadcast(intent);
                                    showToast(getText(R.string.save_photo_to) + file.getAbsolutePath());
                                    setViewMode(false);
                                    return;
                                } catch (Exception e) {
                                    AppConfig.logger.log(e);
                                }
                            }
                            showToast(getText(R.string.save_photo_failed));
                        });
                    }
                    setViewMode(false);
                    loading = false;
                }
            });
        }, () -> handler.post(this::showLoadError), true, (position, length) -> {
            // Returns false once the activity is finishing and true otherwise. A position of 0 or
            // less posts nothing. An unknown length of 0 or less shows 50, while 3,000 of 12,000
            // bytes shows 25.
            if (NetworkUtils.isFinishing(this)) {
                return false;
            }
            if (position <= 0) {
                return true;
            }
            int progress = length <= 0 ? 50 : (int) (100 * position / length);
            handler.post(() -> setDownloadProgress(progress));
            return true;
        });
    }

    public final void showToast(CharSequence text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}

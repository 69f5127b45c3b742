/*
 * Full-screen image pager activity: onCreate checks the preview and original URL arrays, size
 * arrays and work id passed as intent extras, builds the pager and control views, then starts the
 * pager either at once or after the show-mode dialog. Each page is a PhotoSlot that loads its
 * preview on an IO executor, can fetch the original with progress text, and can queue processing
 * or downloads. Slots share the activity's mainHandler, showMode, showTips, startIndex and
 * currentIndex. The adapter keeps slots indexed by page and marks a slot released when its page is
 * destroyed, and the async callbacks check that flag before touching views.
 */
package net.dornedor.commons;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.flyco.roundview.RoundTextView;
import com.github.chrisbanes.photoview.PhotoView;
import com.github.chrisbanes.photoview.PhotoViewAttacher;

import java.io.FileInputStream;
import java.util.concurrent.ThreadPoolExecutor;

import net.dornedor.BaseActivity;
import net.dornedor.BooleanHolder;
import net.dornedor.NullaryFunction;
import net.dornedor.UnaryFunction;
import net.dornedor.Callback2;
import net.dornedor.ClickAction;
import net.dornedor.ControlsTouchListener;
import net.dornedor.DispatchTask;
import net.dornedor.FirstTextClick;
import net.dornedor.FirstTextLongClick;
import net.dornedor.FlingListener;
import net.dornedor.ImageDownloader;
import net.dornedor.ImageLoader;
import net.dornedor.Lists;
import net.dornedor.PhotoControlsBinding;
import net.dornedor.PhotoPagerBinding;
import net.dornedor.PreviewTask;
import net.dornedor.ProcessTask;
import net.dornedor.SecondTextClick;
import net.dornedor.SlotLongClick;
import net.dornedor.SlotScaleListener;
import net.dornedor.StreamTask;
import net.dornedor.Streams;
import net.dornedor.NetworkUtils;
import net.dornedor.UiUtils;
import net.dornedor.Views;
import net.dornedor.VoidResult;
import net.dornedor.commons.ObjectBox.Download;
import net.dornedor.commons.view.AppDialog;
import net.dornedor.commons.view.PagerView;
import net.dornedor.commons.view.ScrollViewWithMaxHeight;

public final class PhotoViewPager extends BaseActivity {
    /**
     * Bound to the main looper; background load callbacks post their view updates through it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public PhotoPagerBinding binding;
    /**
     * Read once per activity from preference "aloi"; when true, slots do not install the scale
     * listener.
     */
    public final boolean autoLoadOriginal = Prefs.getBoolean("aloi", false);
    public boolean showTips, loading;
    /**
     * Non-null only when extra "t" is true and the permission check passed; a slot whose pageIndex
     * equals it requests processing after its preview shows.
     */
    public Integer startIndex;
    public float dragOffsetX, dragOffsetY;
    public boolean hasPendingTip;
    /**
     * Stays -1 until StartPager sets a valid start page; updateStatusText reports only for the
     * slot whose pageIndex matches it.
     */
    public int currentIndex = -1;

    @Nullable
    public ShowMode showMode = ShowMode.fromSetting(Prefs.getString("tr_ps"));

    // 每页对应的 PhotoSlot，页面销毁时置空
    @Nullable
    public PhotoSlot[] slots;

    public enum LoadState {
        PREVIEW_PROGRESS,
        PREVIEW_DONE,
        ORG_PROGRESS,
        ORG_DONE
    }

    public enum ShowMode {
        CLICK_AND_SHOW, SHOW_ALL;

        // 已保存的序号超出范围或未保存时返回 null
        private static ShowMode fromSetting(String v) {
            // Example: with two constants, "1" gives SHOW_ALL while "2" or "-1" give null; a
            // non-numeric string makes Integer.parseInt throw NumberFormatException.
            if (v == null) return null;
            int val = Integer.parseInt(v);
            var values = values();
            if (val < 0 || val >= values.length) return null;
            return values[val];
        }
    }

    public enum DownloadState {
        NONE, PENDING, DONE, FAILED
    }

    /**
     * Receives the permission results forwarded by onRequestPermissionsResult.
     */
    public final ImageDownloader.PermissionRunner permissionHelper = new ImageDownloader.PermissionRunner(this);

    @Override
    public void onBackPressed() {
        // Stores the current page as the result and calls finish before the default back handling
        // runs.
        saveResultAndFinish();
        super.onBackPressed();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        var intent = getIntent();
        var extras = intent.getExtras();
        // Every missing required extra ends here with a toast and finish before any view is
        // inflated, so binding stays null on these paths; only "s" (refUrl) may be absent.
        if (extras == null) {
            showLoadError();
            return;
        }
        var refUrl = extras.getString("s");
        var previewUrls = extras.getStringArray("p");
        if (previewUrls == null) {
            showLoadError();
            return;
        }
        var originalUrls = extras.getStringArray("u");
        if (originalUrls == null) {
            showLoadError();
            return;
        }
        var width = extras.getIntArray("w");
        if (width == null) {
            showLoadError();
            return;
        }

        var height = extras.getIntArray("h");
        if (height == null) {
            showLoadError();
            return;
        }
        // getInt gives 0 when "i" is absent, so the pager then opens on the first page.
        var startIndex = extras.getInt("i");
        var workId = extras.getString("k");
        if (workId == null) {
            showLoadError();
            return;
        }

        AppState.statusText = "";

        // One entry per preview URL; instantiateItem indexes originalUrls by the same position, so
        // that array must be at least as long.
        this.slots = new PhotoSlot[previewUrls.length];

        // requireView throws a NullPointerException naming the missing resource, so a layout
        // without one of these children fails here rather than at first use.
        var root = getLayoutInflater().inflate(R.layout.activity_photo_pager, null, false);
        var pager = (PagerView) requireView(root, R.id.photo_pager);
        var controlsView = requireView(root, R.id.photo_controls);
        var handle = (ImageView) requireView(controlsView, R.id.photo_controls_handle);
        var firstText = (RoundTextView) requireView(controlsView, R.id.photo_first_text);
        var firstScroll = (ScrollViewWithMaxHeight) requireView(controlsView, R.id.photo_first_scroll);
        var secondText = (RoundTextView) requireView(controlsView, R.id.photo_second_text);
        var secondScroll = (ScrollViewWithMaxHeight) requireView(controlsView, R.id.photo_second_scroll);
        var controls = new PhotoControlsBinding((LinearLayout) controlsView, handle, firstText, firstScroll, secondText, secondScroll);
        var layout = (RelativeLayout) root;
        var binding = this.binding = new PhotoPagerBinding(layout, pager, controls);
        setContentView(layout);

        var controllerActionLayout = binding.controls.root;
        var hideControllerAction = new HideControls(controllerActionLayout);
        binding.controls.handle.setOnTouchListener(new ControlsTouchListener(this, controllerActionLayout));

        var displayMetrics = Resources.getSystem().getDisplayMetrics();

        // Example: a 1080x2400 display gives maxWidth 972, so each text button is 486 wide, and
        // maxHeight 800 caps both scroll views.
        int maxWidth = (displayMetrics.widthPixels * 9) / 10;
        int maxHeight = displayMetrics.heightPixels / 3;

        var firstTextButton = binding.controls.firstText;
        firstTextButton.setWidth(maxWidth / 2);
        // Both buttons share FirstTextLongClick, while their click handlers differ; both click
        // handlers receive hideControllerAction.
        firstTextButton.setOnLongClickListener(new FirstTextLongClick(this, firstTextButton));
        firstTextButton.setOnClickListener(new FirstTextClick(hideControllerAction, 0, this));
        binding.controls.firstScroll.setMaxHeight(maxHeight);

        var secondTextButton = binding.controls.secondText;
        secondTextButton.setWidth(maxWidth / 2);
        secondTextButton.setOnLongClickListener(new FirstTextLongClick(this, secondTextButton));
        secondTextButton.setOnClickListener(new SecondTextClick(hideControllerAction, this));
        binding.controls.secondScroll.setMaxHeight(maxHeight);

        this.showTips = extras.getBoolean("a");
        // Only the field depends on "t"; the local startIndex still goes to StartPager and picks
        // the opening page.
        this.startIndex = extras.getBoolean("t") ? startIndex : null;

        // Without permission, both the tip and the start page's automatic request are dropped, so
        // the code below starts the pager directly.
        if (showTips || this.startIndex != null) {
            if (!UiUtils.checkPermission(this)) {
                this.showTips = false;
                this.startIndex = null;
            }
        }

        var loadStartAction = new StartPager(this, previewUrls, originalUrls, width, height, refUrl, workId, startIndex, hideControllerAction);

        // A null showMode makes the dialog run first, and StartWithTip runs as its completion once
        // a mode is picked.
        if (showTips || this.startIndex != null) {
            var tipsAction = new StartWithTip(loadStartAction, this);

            if (this.showMode == null) {
                showModeDialog(tipsAction);
            } else {
                tipsAction.invoke();
            }
        } else {
            loadStartAction.invoke();
        }
    }

    // 查找必需的子视图，缺失时抛出异常
    private static View requireView(View parent, int id) {
        View view = Views.findById(parent, id);
        if (view == null) {
            // The resource name is looked up only on failure, for the exception message.
            String resourceName = parent.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        this.permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The dialog cannot be cancelled or dismissed by an outside touch, so the user must press one
     * of the two mode buttons. The checkbox writes into remember, which ShowModeSelected reads
     * when a button is pressed to decide whether to store the mode; onDone runs after showMode is
     * set.
     */
    public void showModeDialog(NullaryFunction<VoidResult> onDone) {
        var remember = new BooleanHolder();
        var select = new ShowModeSelected(this, remember, onDone);

        final var builder = new AppDialog.Builder(this);
        var dialog = builder.dialog;

        dialog.cancelable = false;
        dialog.cancelOnTouchOutside = false;
        dialog.showCancel = false;
        dialog.showTitle = false;
        dialog.message = getString(R.string.msg_show_mode);
        builder.addButton(R.string.btn_sight_req, new ClickAndShowChoice(select));
        builder.addButton(R.string.btn_full_req, new ShowAllChoice(select));

        dialog.showCheckBox = true;
        dialog.checked = false;
        dialog.onCheckChanged = new RememberChoiceListener(remember);

        dialog.show();
    }

    /**
     * Shared by every invalid-intent path in onCreate.
     */
    public void showLoadError() {
        UiUtils.showToast(this, getText(R.string.msg_no_load), Toast.LENGTH_SHORT);
        finish();
    }

    /**
     * Needs binding, which onCreate sets only after all extras are present. It puts the pager's
     * current item under "l" in the launching intent's extras and returns that intent with
     * RESULT_OK.
     */
    public void saveResultAndFinish() {
        Intent data = getIntent();
        Bundle bundle = new Bundle();
        bundle.putInt("l", this.binding.pager.getCurrentItem());
        data.putExtras(bundle);
        setResult(RESULT_OK, data);
        finish();
    }

    public static final int DEFAULT_INDEX = 0;

    /**
     * State of one page. The adapter builds it with that page's inflated container; it starts the
     * preview load right away, tracks loadState for preview and original progress and
     * downloadState for processing, and is marked released when the page is destroyed.
     */
    public final class PhotoSlot {

        public final class SlotViews {
            @NonNull
            public final View container;
            @NonNull
            public final Models.SlotBinding bindings;
            @Nullable
            public Boolean flag = null;

            public SlotViews(@NonNull Models.SlotBinding bindings, @NonNull View container) {
                this.bindings = bindings;
                this.container = container;
            }

            public SlotViews() {
                throw null;
            }
        }

        @NonNull
        public final ViewGroup container;
        public final int pageIndex;
        public final ImageLoader.Preloader loader;
        @NonNull
        public final String url;
        public final String originalUrl;
        public final String refUrl;
        public final String workId;
        public final ThreadPoolExecutor executor;

        // 当前 slot 的状态
        public LoadState loadState;
        /**
         * Starts as NONE; requestLoad moves it to PENDING and ignores any other state.
         */
        public DownloadState downloadState;
        @NonNull
        public final PhotoView photoView;
        @NonNull
        public final ProgressBar progressBar;
        @NonNull
        public final TextView hintText;
        public final int imageSize;

        /**
         * Time of the last hint text change, used to limit updateProgress to one text change per
         * 500 ms.
         */
        public long lastUpdateTime;
        /**
         * Set by destroyItem; showBitmap, showPreviewFailed and the original-load progress
         * callback check it so a destroyed page's views are left alone.
         */
        public boolean released;
        /**
         * If set, updateStatusText invokes it before showing any toast.
         */
        public NullaryFunction<VoidResult> onReady;
        /**
         * Appended to the download-failed toast when non-null.
         */
        public String extraText;


        public PhotoSlot(
                @NonNull ViewGroup container,
                int pageIndex,
                ImageLoader.Preloader loader,
                @NonNull String url,
                @NonNull String originalUrl,
                String refUrl,
                @NonNull String workId) {
            this.container = container;
            this.pageIndex = pageIndex;
            this.loader = loader;
            this.url = url;
            this.originalUrl = originalUrl;
            this.refUrl = refUrl;
            this.workId = workId;
            // Runs the PreviewTask below and the ProcessTask submitted by requestLoad.
            this.executor = CommonUtils.ioExecutor();

            photoView = container.findViewById(R.id.photo_view);
            progressBar = container.findViewById(R.id.progress_bar);
            hintText = container.findViewById(R.id.text_view);

            loadState = LoadState.PREVIEW_PROGRESS;
            downloadState = DownloadState.NONE;
            // A max of -1 shows zero bytes with the unknown-size text until real progress arrives.
            updateProgress(0L, -1L);

            // Pinch zoom steps: medium scale 2x, maximum 5x.
            photoView.setMediumScale(2f);
            photoView.setMaximumScale(5f);

            if (!autoLoadOriginal) {
                photoView.setOnScaleChangeListener(new SlotScaleListener(this));
            }

            var backAction = new NullaryFunction<VoidResult>() {
                @Override
                public VoidResult invoke() {
                    // Fling and tap finish only once a preview or original is shown and
                    // downloadState is not DONE; while loading, these gestures do nothing.
                    if ((loadState == LoadState.PREVIEW_DONE || loadState == LoadState.ORG_DONE) && downloadState != DownloadState.DONE)
                        saveResultAndFinish();

                    return VoidResult.INSTANCE;
                }
            };
            photoView.setOnSingleFlingListener(new FlingListener(backAction));
            photoView.setOnClickListener(new ClickAction(1, backAction));
            photoView.setOnLongClickListener(new SlotLongClick(PhotoSlot.this, PhotoViewPager.this));

            var onStream = new UnaryFunction<FileInputStream, VoidResult>() {
                @Override
                public VoidResult invoke(FileInputStream fileInputStream) {
                    // A null matrix leaves the default zoom; the stream is closed after decoding
                    // whether or not the bitmap was shown.
                    showBitmap(fileInputStream, null);
                    Streams.closeQuietly(fileInputStream);
                    // By operator precedence, showTips alone is enough, otherwise this page must
                    // be the start page; either way requestLoad then ignores repeat calls.
                    if (showTips || startIndex != null && startIndex == pageIndex) {
                        requestLoad();
                    }
                    return VoidResult.INSTANCE;
                }
            };

            // The preview is read off the main thread by PreviewTask, which receives onStream.
            executor.execute(new PreviewTask(PhotoSlot.this, PhotoViewPager.this, onStream, 1));
            imageSize = 144;
        }

        /**
         * Builds a Download from the slot's refUrl, workId and pageIndex; the shown callers pass
         * type 1 with originalUrl and type 2 with the preview url. It is static so dialog handlers
         * can pass the slot explicitly.
         */
        public static void startDownload(PhotoSlot slot, String url, int type) {
            Download download = new Download();
            download.url = url;
            download.refUrl = slot.refUrl;
            download.workId = slot.workId;
            download.picId = slot.pageIndex;
            download.type = type;
            PhotoViewPager pager = slot.owner();
            UiUtils.enqueueDownload(pager, download, new ImageDownloadCallback(url, download, slot, pager));
        }

        public void showPreviewFailed() {
            // Does nothing when NetworkUtils.isInactive reports the activity or the slot is
            // released.
            if (NetworkUtils.isInactive(PhotoViewPager.this) || this.released) return;

            UiUtils.showToast(PhotoViewPager.this, PhotoViewPager.this.getText(R.string.msg_preview_fail), Toast.LENGTH_SHORT);
            this.progressBar.setVisibility(View.GONE);
            this.hintText.setVisibility(View.GONE);

            // Falling back from ORG_PROGRESS to PREVIEW_DONE lets loadOriginal start a new fetch
            // later.
            if (this.loadState == LoadState.ORG_PROGRESS)
                this.loadState = LoadState.PREVIEW_DONE;
        }

        // 仅在尚未开始时提交处理任务，并刷新提示
        public void requestLoad() {
            // Duplicate calls, and calls after processing has started or ended, return here
            // without queueing a second task.
            if (this.downloadState != DownloadState.NONE) return;
            this.downloadState = DownloadState.PENDING;
            executor.execute(new ProcessTask(this, PhotoViewPager.this));
            // Shows the start toast only when this slot is the current page.
            updateStatusText();
        }

        // 查看下载状态后更新提示文本
        public void updateStatusText() {
            // Only the visible page reports status.
            if (currentIndex != pageIndex) return;
            if (this.onReady != null) this.onReady.invoke();

            // NONE and DONE show nothing.
            switch (downloadState) {
                case PENDING -> {
                    UiUtils.toast(PhotoViewPager.this, R.string.msg_start_download);
                }
                case FAILED -> {
                    UiUtils.showToast(PhotoViewPager.this, PhotoViewPager.this.getString(R.string.msg_download_fail) + (extraText == null ? "" : extraText), Toast.LENGTH_SHORT);
                }
            }
        }

        // 读取原图并显示，任意阶段失败时更新状态
        public void loadOriginal() {
            // Prevents repeated zooms or clicks from starting a second fetch while one is running
            // or finished.
            if (Lists.of(new LoadState[]{LoadState.ORG_PROGRESS, LoadState.ORG_DONE}).contains(loadState)) return;
            this.loadState = LoadState.ORG_PROGRESS;
            this.hintText.setVisibility(View.VISIBLE);

            UiUtils.noteLoading(PhotoViewPager.this, originalUrl);

            // 开始异步读取流
            ImageLoader.fetch(PhotoViewPager.this, this.originalUrl, refUrl, new UnaryFunction<FileInputStream, VoidResult>() {
                @Override
                public VoidResult invoke(FileInputStream fileInputStream) {
                    // The stream is handed to the main thread as a StreamTask with code 1;
                    // failures below are posted as a DispatchTask with code 3.
                    mainHandler.post(new StreamTask(PhotoSlot.this, 1, fileInputStream));
                    return VoidResult.INSTANCE;
                }
            }, new NullaryFunction<VoidResult>() {
                @Override
                public VoidResult invoke() {
                    mainHandler.post(new DispatchTask(3, PhotoSlot.this));
                    return VoidResult.INSTANCE;
                }
            }, new Callback2<Long, Long, Boolean>() {
                @Override
                public Boolean invoke(Long read, Long max) {
                    // Returns false once the slot is released, without posting progress; otherwise
                    // posts the update and returns true.
                    if (PhotoSlot.this.released) return false;
                    mainHandler.post(() -> PhotoSlot.this.updateProgress(read, max));
                    return true;
                }
            });
        }

        public void showBitmap(FileInputStream fileInputStream, @Nullable Matrix matrix) {
            try {
                if (!NetworkUtils.isInactive(PhotoViewPager.this) && !this.released) {
                    // Decodes from the stream's file descriptor with 1024*1024*64 = 67,108,864 as
                    // the second argument; a null bitmap is reported as a preview failure.
                    var bitmap = UiUtils.decodeBitmap(fileInputStream.getFD(), 1024L * 1024 * 64);
                    if (bitmap == null) {
                        showPreviewFailed();
                        return;
                    }
                    var photoView = this.photoView;
                    photoView.setImageBitmap(bitmap);
                    if (matrix != null) {
                        // A saved matrix needs a drawable to act on, so it is applied only after
                        // setImageBitmap and only if the attacher's view has one.
                        PhotoViewAttacher attacher = photoView.attacher;
                        if (attacher.imageView.getDrawable() != null) {
                            attacher.suppMatrix.set(matrix);
                            attacher.applyMatrix();
                        }
                    }
                    photoView.setVisibility(View.VISIBLE);
                    this.progressBar.setVisibility(View.GONE);
                    this.hintText.setVisibility(View.GONE);
                }
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        public void updateProgress(long progress, long max) {
            var t = System.currentTimeMillis();
            // Example: progress 1000 of max 1000 hides the hint; 500 of 1000 updates the text; max
            // 0 or -1 never counts as the end, so the text keeps updating.
            boolean end = progress >= max && max >= 1L;
            if (end) {
                this.hintText.setVisibility(View.GONE);
            } else if (t - this.lastUpdateTime >= 500L) {
                this.lastUpdateTime = t;
                var text = getString(
                        R.string.msg_loading_pic,
                        CommonUtils.formatBytes(progress),
                        max <= 0L ? getString(R.string.unknown_size) : CommonUtils.formatBytes(max));
                this.hintText.setText(text);
            }
        }

        // 不声明受检异常地重新抛出
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to T is erased at runtime, so a checked throwable passes without a throws
            // clause; the RuntimeException return type only lets callers write throw.
            throw (T) thrown;
        }

        private PhotoViewPager owner() {
            return PhotoViewPager.this;
        }

    }

    /**
     * Adapter over a Models.PhotoSet that creates one PhotoSlot per page and records it in slots.
     */
    public final class PhotoPagerAdapter extends PagerAdapter {
        @NonNull
        public final Models.PhotoSet data;
        public final String refUrl;
        public final String workId;
        public final ImageLoader.Preloader loader;

        public PhotoPagerAdapter(@NonNull Models.PhotoSet data, String refUrl, String workId) {
            this.data = data;
            this.refUrl = refUrl;
            this.workId = workId;
            // A Preloader is created only when there is more than one page; a single page gets a
            // null loader.
            this.loader = data.previewUrls.length > 1 ? new ImageLoader.Preloader(data.originalUrls, refUrl, PhotoViewPager.this, PhotoViewPager.this.mainHandler, this.workId) : null;
        }

        @Override
        public int getCount() {
            return this.data.previewUrls.length;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Inflated without attaching, then added explicitly; isViewFromObject matches the page
            // by slot.container.
            var viewContainer = (ViewGroup) PhotoViewPager.this.getLayoutInflater().inflate(R.layout.pager_item, container, false);
            container.addView(viewContainer);
            var data = this.data;
            var slot = new PhotoSlot(viewContainer, position, this.loader, data.previewUrls[position], data.originalUrls[position], this.refUrl, this.workId);
            if (slots != null) slots[position] = slot;
            return slot;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return object instanceof PhotoSlot slot && view == slot.container;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            if (object instanceof PhotoSlot slot) {
                if (slots != null) {
                    slots[position] = null;
                }
                // Marked released before its view is removed so load callbacks still pending for
                // this page stop updating views.
                slot.released = true;
                container.removeView(slot.container);
            }
        }
    }

}

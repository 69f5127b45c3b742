/*
 * Shows stored download records in a list with a scroll-tracking date header, search, a status
 * filter, multi-select and clearing. queryDownloads reads records from the ObjectBox store under
 * the current filterMode and search text, and the result becomes DownloadAdapter.list. Each time
 * that list is replaced or emptied, the code calls notifyDataSetChanged and then refreshStatus,
 * which rebuilds the position sets and the running-downloads banner. Rows are bound on the main
 * thread, while thumbnails load on the adapter's executor and come back through uiHandler.
 */
package net.dornedor.commons;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.flyco.roundview.RoundTextView;

import io.objectbox.query.QueryBuilder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import net.dornedor.ActionTextClickListener;
import net.dornedor.CheckBoxClickAction;
import net.dornedor.DownloadHelper;
import net.dornedor.DownloaderBinding;
import net.dornedor.HolderUpdateTask;
import net.dornedor.ItemActionCallback;
import net.dornedor.ItemActionClickListener;
import net.dornedor.LoadThumbnail;
import net.dornedor.MenuDialog;
import net.dornedor.NavigationClickListener;
import net.dornedor.ProgressRefreshTask;
import net.dornedor.RowClickListener;
import net.dornedor.RowLongClickListener;
import net.dornedor.ToolbarClickListener;
import net.dornedor.UiUtils;
import net.dornedor.commons.ObjectBox.Download;
import net.dornedor.commons.ObjectBox.Download_;
import net.dornedor.commons.view.MessageDialog;
import net.dornedor.StringUtils;
import io.objectbox.Box;
import net.dornedor.LazyValue;
import net.dornedor.UnaryFunction;
import net.dornedor.VoidResult;
import net.dornedor.Callback2;
import net.dornedor.LambdaBase;
import net.dornedor.NullaryFunction;

public final class DownloaderActivity extends AppCompatActivity {
    /**
     * Must be assigned before the adapter is built, because the adapter constructor calls
     * refreshStatus, which writes binding.runningText.
     */
    public DownloaderBinding binding;

    /**
     * Read by queryDownloads on every query; FilterSelectAction sets it before re-querying.
     */
    public FilterMode filterMode = FilterMode.ALL;
    public DownloadAdapter adapter;

    /**
     * True while rows show checkboxes; it is set together with adapter.selectable, and turning it
     * off empties selectedPositions.
     */
    public boolean selectionMode;
    /**
     * The row whose swipe layout is currently open, or null; each row's DragListener keeps it up
     * to date.
     */
    public SwipeLayout openSwipeLayout;
    public MenuDialog filterDialog;
    public boolean sizeWarningShown;

    /**
     * Bound to the main looper, so runnables posted through it, including the adapter's, run on
     * the UI thread where views may be touched.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());

    public final File storageDir = DownloadHelper.getStorageDir();

    public final DownloadHelper.MenuCallback menuCallback = new DownloadHelper.MenuCallback(this);

    /**
     * The value findFirstVisibleItemPosition returns when no row is visible.
     */
    private static final int NO_POSITION = -1;

    // Upper limit of records loaded into the list
    public final long maxResults = 5000L;

    /**
     * Read through getValue: dateFormatter by updateHeader, timeFormatter by BindDetails for row
     * times, timeZoneOffset by toDayIndex.
     */
    public final LazyValue<DateFormat> dateFormatter = new LazyValue<>(DateFormatProvider.INSTANCE);

    public final LazyValue<DateFormat> timeFormatter = new LazyValue<>(TimeFormatProvider.INSTANCE);

    public final LazyValue<Number> timeZoneOffset = new LazyValue<>(TimeZoneOffsetProvider.INSTANCE);

    public enum FilterMode {
        ALL,
        UNFINISHED,
        DONE
    }

    @Override
    public final void onBackPressed() {
        // In selection mode, back leaves selection mode and drops the selection instead of closing
        // the activity.
        if (selectionMode) {
            selectionMode = false;

            final DownloadAdapter adapter = this.adapter;

            if (adapter != null) {
                adapter.selectable = selectionMode;
                adapter.selectedPositions.clear();
                // The full rebind hides every checkbox and turns row swiping back on, since
                // onBindViewHolder sets both from selectable.
                adapter.notifyDataSetChanged();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiUtils.applyTheme(this);

        final View view = getLayoutInflater().inflate(R.layout.activity_downloader, null, false);

        // The views are looked up in layout order; the first missing one is reported
        int missingId = R.id.downloader_app_bar;
        final TextView actionText;
        final RecyclerView recyclerView;
        final TextView runningText;
        final TextView headerText;

        // Each final local is assigned inside the condition; because the block always throws, Java
        // treats them as definitely assigned after it. Short-circuiting leaves missingId on the
        // first id whose lookup returned null: if downloader_list is missing, missingId is
        // R.id.downloader_list and the later lookups never run.
        if (view.findViewById(missingId) == null
            || (actionText = view.findViewById(missingId = R.id.downloader_action_text)) == null
            || (recyclerView = view.findViewById(missingId = R.id.downloader_list)) == null
            || view.findViewById(missingId = R.id.downloader_list_frame) == null
            || view.findViewById(missingId = R.id.downloader_status_bar) == null
            || (runningText = view.findViewById(missingId = R.id.downloader_running_text)) == null
            || (headerText = view.findViewById(missingId = R.id.downloader_header_text)) == null) {
            // getResourceName turns the numeric id into its resource name for the message.
            final String resourceName = view.getResources().getResourceName(missingId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        // The cast requires the layout's root to be a LinearLayout; any other root throws
        // ClassCastException here.
        final LinearLayout root = (LinearLayout) view;

        final DownloaderBinding binding = this.binding =
            new DownloaderBinding(root, actionText, recyclerView, runningText, headerText);
        setContentView(root);

        // The toolbar is looked up in the activity's content after setContentView, not through the
        // binding.
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new NavigationClickListener(this));

        toolbar.setOnClickListener(new ToolbarClickListener(this));

        // The filter dialog is anchored to the toolbar and built by UiUtils.buildMenu with
        // menuCallback; the ma_filter menu item shows it.
        final MenuDialog filterDialog = new MenuDialog(
            this,
            toolbar,
            UiUtils.buildMenu(this, menuCallback),
            false
        );

        UiUtils.attachMenu(this, filterDialog);
        this.filterDialog = filterDialog;

        // A one-column grid; updateHeader receives this same manager, already cast back to
        // GridLayoutManager.
        binding.recyclerView.setLayoutManager(new GridLayoutManager(this, 1));

        // Built only after binding is set, because the constructor's refreshStatus updates
        // binding.runningText; the first query has no search text and uses the current filterMode.
        final DownloadAdapter adapter = new DownloadAdapter(queryDownloads(null));

        adapter.onItemClick = new ItemClickAction(adapter, this);
        adapter.onItemLongClick = new ItemLongClickAction(adapter, this);
        adapter.onItemAction = new ItemActionCallback(this);

        this.adapter = adapter;

        binding.recyclerView.setAdapter(adapter);

        final WeakReference<DownloadAdapter> reference = new WeakReference<>(adapter);
        // Registers with DownloadHelper's shared progressListeners list, passing the adapter only
        // through a WeakReference.
        DownloadHelper.progressListeners.add(new ProgressObserver(reference, this));

        final GridLayoutManager lm = (GridLayoutManager) binding.recyclerView.getLayoutManager();

        // The header follows the first visible row on every scroll and is also set once for the
        // initial list.
        binding.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                updateHeader(lm);
            }
        });

        updateHeader(lm);

        binding.actionText.setOnClickListener(new ActionTextClickListener(this));
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.downloader_menu, menu);

        SearchView searchView = null;
        final MenuItem item = menu.findItem(R.id.ma_search);

        if (item != null) {
            searchView = (SearchView) item.getActionView();
        }

        // Without a search action view the menu still shows, but no query listener is attached.
        if (searchView == null) {
            return super.onCreateOptionsMenu(menu);
        }

        searchView.setIconified(true);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public final boolean onQueryTextChange(String newText) {
                final DownloadAdapter adapter = DownloaderActivity.this.adapter;

                if (adapter == null) {
                    return false;
                }

                // Each change of the search text replaces the list, so refreshStatus must follow and
                // the selection is dropped: the position sets index into the old list.
                adapter.list = queryDownloads(newText);
                adapter.selectedPositions.clear();
                adapter.notifyDataSetChanged();

                adapter.refreshStatus();

                return true;
            }

            @Override
            public final boolean onQueryTextSubmit(String query) {
                // Returning false lets the SearchView handle submit its default way; filtering
                // already happens on each text change.
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onPreparePanel(int id, @Nullable View v, @NonNull Menu menu) {
        UiUtils.preparePanel(id, menu);
        return super.onPreparePanel(id, v, menu);
    }

    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.ma_select: {
                // Leaving selection mode empties selectedPositions; the rebind then shows or hides
                // every checkbox and switches swiping off or on.
                selectionMode = !selectionMode;

                final DownloadAdapter adapter = this.adapter;

                if (adapter != null) {
                    adapter.selectable = selectionMode;

                    if (!selectionMode) {
                        adapter.selectedPositions.clear();
                    }

                    adapter.notifyDataSetChanged();
                }

                // The icon shows what the next tap does: close while selecting, select-all
                // otherwise.
                item.setIcon(selectionMode ? R.drawable.ic_menu_close : R.drawable.ic_menu_select_all);

                break;
            }
            case R.id.ma_filter: {
                final MenuDialog dialog = this.filterDialog;

                if (dialog != null) {
                    dialog.show();
                }

                break;
            }
            case R.id.ma_clear: {
                // In selection mode only the selected rows are cleared, otherwise every row; both
                // paths wait for confirmation in a MessageDialog.
                if (selectionMode) {
                    final MessageDialog.Builder builder = new MessageDialog.Builder(this);
                    final String title = getString(R.string.clear_downloads_title);
                    final MessageDialog messageDialog = builder.dialog;
                    messageDialog.title = title;
                    messageDialog.message = getString(R.string.clear_selected_downloads);

                    final class ClearSelectedAction extends LambdaBase implements Callback2 {
                        public ClearSelectedAction() {
                            super(2);
                        }

                        @Override
                        public final Object invoke(Object dialog, Object view) {
                            final DownloadAdapter adapter = DownloaderActivity.this.adapter;

                            if (adapter != null) {
                                // Rows are removed from the list first, and then exactly those
                                // records are deleted from the store, so running downloads that
                                // removeWhere keeps stay in both places. selectedPositions is
                                // cleared only afterwards, since it refers to the list as it was
                                // before removal.
                                final ArrayList<Download> removed = adapter.removeWhere(new SelectedItemPredicate(adapter));

                                adapter.selectedPositions.clear();
                                adapter.notifyDataSetChanged();
                                adapter.refreshStatus();

                                final Box<Download> box = AppDatabase.downloadBox;

                                if (box != null) {
                                    box.remove(removed);
                                }
                            }

                            return VoidResult.INSTANCE;
                        }
                    }

                    messageDialog.onConfirm = new ClearSelectedAction();

                    messageDialog.show();

                    break;
                }

                final MessageDialog.Builder builder = new MessageDialog.Builder(this);
                final String title = getString(R.string.clear_downloads_title);
                final MessageDialog messageDialog = builder.dialog;
                messageDialog.title = title;
                messageDialog.message = getString(R.string.clear_all_downloads);

                final class ClearAllAction extends LambdaBase implements Callback2 {
                    public ClearAllAction() {
                        super(2);
                    }

                    @Override
                    public final Object invoke(Object dialog, Object view) {
                        final DownloadAdapter adapter = DownloaderActivity.this.adapter;

                        if (adapter != null) {
                            // Only the records that removeWhere returns are deleted from the
                            // store; rows it keeps stay in the list and in the store.
                            final ArrayList<Download> removed = adapter.removeWhere(AllItemsPredicate.INSTANCE);

                            adapter.notifyDataSetChanged();
                            adapter.refreshStatus();

                            final Box<Download> box = AppDatabase.downloadBox;

                            if (box != null) {
                                box.remove(removed);
                            }
                        }

                        return VoidResult.INSTANCE;
                    }
                }

                messageDialog.onConfirm = new ClearAllAction();

                messageDialog.show();

                break;
            }
        }

        // Every handled item still falls through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    // Number of whole days since the epoch in the local time zone
    public final long toDayIndex(long millis) {
        // Example: with an offset of 3,600,000 ms, a time of 82,800,000 ms (23:00 UTC on the first
        // epoch day) gives 86,400,000 / 86,400,000 = day 1. Because integer division truncates,
        // two times share an index only when they fall on the same local day.
        return (timeZoneOffset.getValue().longValue() + millis) / DateUtils.DAY_IN_MILLIS;
    }

    public final void updateHeader(GridLayoutManager lm) {
        if (lm == null) {
            return;
        }

        final DownloadAdapter adapter = this.adapter;

        if (adapter == null) {
            return;
        }

        final int firstPos = lm.findFirstVisibleItemPosition();

        // With no visible row, for example when the list is empty, the plain header text is shown.
        if (firstPos == NO_POSITION) {
            binding.headerText.setText(getText(R.string.header));
            return;
        }

        // Rows are sorted newest first, so the first visible row sets the label.
        final long timestamp = adapter.list.get(firstPos).timestamp;

        final long today = toDayIndex(System.currentTimeMillis());
        final long topDay = toDayIndex(timestamp);
        final long daysAgo = today - topDay;

        // Example: a today index of 19,000 and a row index of 18,997 give daysAgo 3, so the header
        // is 3, then the days_ago text, then the formatted date; 0 and 1 use the today and
        // yesterday strings instead. DateFormat.format accepts the long as milliseconds.
        final String header = (daysAgo == 0
            ? getString(R.string.today)
            : (daysAgo == 1 ? getString(R.string.yesterday) : daysAgo + getString(R.string.days_ago))
        ) + dateFormatter.getValue().format(timestamp);

        binding.headerText.setText(header);
    }

    public final List<Download> queryDownloads(String filter) {
        final Box<Download> box = AppDatabase.downloadBox;

        // With no store available, the result is an empty list rather than null, matching the
        // adapter's @NonNull list.
        if (box == null) {
            return new ArrayList<>();
        }

        final QueryBuilder<Download> builder = box.query();

        // UNFINISHED keeps every status other than DONE, which includes running and failed
        // records; DONE keeps only finished ones.
        switch (filterMode) {
            case ALL:
                break;
            case UNFINISHED: {
                builder.notEqual(Download_.status, Download.DONE);
                break;
            }
            case DONE: {
                builder.equal(
                    Download_.status,
                    Download.DONE
                );
                break;
            }
        }

        // A null or empty filter adds no name condition; otherwise the name must contain the text.
        final boolean isEmpty = (filter == null || filter.length() == 0);

        if (!isEmpty) {
            builder.contains(Download_.name, filter);
        }

        // Newest first, and records with a timestamp of 0 or less are left out; find(0,
        // maxResults) then returns at most maxResults records, starting at offset 0.
        builder.order(Download_.timestamp, QueryBuilder.DESCENDING);
        builder.greater(Download_.timestamp, 0L);

        final List<Download> result = builder.build().find(0, maxResults);

        // sizeWarningShown limits the toast to the first query per activity in which box.count()
        // exceeds maxResults.
        if (!sizeWarningShown && box.count() > maxResults) {
            sizeWarningShown = true;
            // The count covers the whole store regardless of filter or search, so the toast can
            // appear even when the filtered result is short.
            UiUtils.showToast(this, getString(R.string.cursor_timeout_msg, maxResults), Toast.LENGTH_SHORT);
        }

        return result;
    }

    /**
     * Binds download records to rows and keeps three sets of positions over list: selected,
     * running and failed. Positions are indexes into the current list, so they go stale whenever
     * list is replaced or shortened; callers rebuild them with refreshStatus and clear
     * selectedPositions.
     */
    public final class DownloadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final LayoutInflater inflater;
        public final DateFormat dateFormat;
        public final HashSet<Integer> selectedPositions;
        public final HashSet<Integer> activePositions;
        public final HashSet<Integer> queuedPositions;

        @NonNull
        public List<Download> list;

        /**
         * Runs thumbnail loads off the main thread; their view updates are posted back through
         * handler.
         */
        public final ThreadPoolExecutor executor = Utils.newExecutor();
        public final Handler handler = uiHandler;

        /**
         * True while a ProgressRefreshTask is posted; updateRunningBanner posts a new one only
         * while this is false.
         */
        public boolean progressScheduled;

        public boolean selectable;

        public Callback2<? super View, ? super Integer, VoidResult> onItemClick;
        public Callback2<? super View, ? super Integer, VoidResult> onItemLongClick;
        public Callback2<? super View, ? super Integer, VoidResult> onItemAction;

        public DownloadAdapter(@NonNull List<Download> list) {
            this.list = list;

            this.selectedPositions = new HashSet<>();
            this.inflater = LayoutInflater.from(DownloaderActivity.this);
            this.dateFormat = DateFormat.getDateInstance();
            this.activePositions = new HashSet<>();
            this.queuedPositions = new HashSet<>();

            // Computes the position sets and the banner for the initial list during construction.
            this.refreshStatus();
        }

        @Override
        public final int getItemCount() {
            return list.size();
        }

        @Override
        public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            final ViewHolder holder = (ViewHolder) viewHolder;
            final Download record = list.get(position);

            holder.download = record;

            // A recycled holder may still have a thumbnail load queued for its previous record;
            // cancel(false) stops the load if it has not started, but does not interrupt one that
            // is already running.
            final Future<?> oldTask = holder.pendingTask;

            if (oldTask != null) {
                oldTask.cancel(false);
            }

            final int status = record.status;

            final TextView sizeLabel = holder.sizeLabel;
            final ImageView thumbnail = holder.thumbnail;
            final ProgressBar progressBar = holder.progressBar;

            // Finished rows get a placeholder first, and then the thumbnail loads on the executor;
            // each update the loader hands to cb runs on the main thread through handler.
            if (status == Download.DONE) {
                thumbnail.setImageDrawable(ContextCompat.getDrawable(
                    DownloaderActivity.this,
                    R.drawable.not_found
                ));

                progressBar.setVisibility(View.GONE);

                final class ThumbnailCallback extends LambdaBase implements UnaryFunction {
                    public ThumbnailCallback() {
                        super(1);
                    }

                    @Override
                    public final Object invoke(Object update) {
                        final NullaryFunction task = (NullaryFunction) update;

                        // HolderUpdateTask receives this holder and record along with the update;
                        // the boolean from post is the callback's result.
                        return handler.post(new HolderUpdateTask(viewHolder, record, task, 0));
                    }
                }

                final ThumbnailCallback cb = new ThumbnailCallback();
                final File cacheDir = getCacheDir();

                holder.pendingTask = executor.submit(new LoadThumbnail(
                    record,
                    DownloaderActivity.this,
                    cb,
                    viewHolder,
                    cacheDir
                ));

            } else if (status == Download.IN_PROGRESS) {
                // A row marked as running whose id has no entry in activeDownloads is set to
                // FAILED and saved. It is then drawn by the FAILED block below, which reads
                // record.status again instead of the local status.
                final DownloadHelper.DownloadProgress progress = DownloadHelper.activeDownloads.get(record.id);

                if (progress == null) {
                    record.status = Download.FAILED;
                    final Box<Download> database = AppDatabase.downloadBox;
                    if (database != null) database.put(record);
                } else {
                    thumbnail.setImageDrawable(ContextCompat.getDrawable(
                        DownloaderActivity.this,
                        R.drawable.null_img
                    ));

                    bindProgress(holder, progress);

                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            if (record.status == Download.FAILED) {
                thumbnail.setImageDrawable(ContextCompat.getDrawable(
                    DownloaderActivity.this,
                    R.drawable.ic_download
                ));

                progressBar.setVisibility(View.GONE);

                final long finishedSize = record.finishedSize;

                // A finishedSize of 0 or less shows not_started; otherwise the queued text shows
                // the finished and total sizes from DownloadHelper.sizes.
                if (finishedSize <= 0) {
                    sizeLabel.setText(getString(R.string.not_started));
                } else {
                    sizeLabel.setText(getString(
                        R.string.queued_string,
                        DownloadHelper.sizes(DownloaderActivity.this, finishedSize, record.totalSize)
                    ));
                }
            }

            final LinearLayout dateHeader = holder.dateHeader;

            // A date header appears on the first row and on every row whose local day differs from
            // the row above it; for example, rows at 10:00 and 09:00 on the same day share the
            // upper row's header.
            boolean diffDays = true;

            if (position > 0) {
                final long day = toDayIndex(record.timestamp);
                final long previousDay = toDayIndex(list.get(position - 1).timestamp);

                // Both branches set the visibility, because a recycled holder keeps whatever the
                // previous record left.
                if (day == previousDay) {
                    diffDays = false;
                    dateHeader.setVisibility(View.GONE);
                }
            }

            if (diffDays) {
                dateHeader.setVisibility(View.VISIBLE);

                final Date date = new Date(record.timestamp);

                holder.dateLabel.setText(dateFormat.format(date));
            }

            final String name = DownloadHelper.displayName(DownloaderActivity.this, record);

            holder.nameLabel.setText(name);

            final int rText;

            // An action of 1 replaces the type label with paused; otherwise type 1 gives media,
            // type 2 gives hls, and any other type gives audio.
            if (record.action == 1) {
                rText = R.string.paused;
            } else {
                switch (record.type) {
                    case 1: {
                        rText = R.string.media;
                        break;
                    }
                    case 2: {
                        rText = R.string.hls;
                        break;
                    }
                    default: {
                        rText = R.string.audio;
                        break;
                    }
                }
            }

            final CharSequence statusText = getText(rText);

            holder.statusLabel.setText(statusText);

            final int cbVisible = (selectable ? View.VISIBLE : View.GONE);

            final CheckBox cb = holder.checkBox;

            cb.setVisibility(cbVisible);

            // Checkbox state comes from selectedPositions only in selection mode, and swiping is
            // turned off while rows are selectable.
            if (selectable) {
                cb.setChecked(selectedPositions.contains(position));
            }

            holder.swipeLayout.setSwipeEnabled(!selectable);
        }

        @NonNull
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup container, int viewType) {
            final View view = inflater.inflate(R.layout.item_downloader, container, false);
            return new ViewHolder(view);
        }

        /**
         * Writes the size text and sets the bar. The bar is indeterminate when the total is 0 or
         * less or bytes falls outside 0..fileSize; otherwise percent = bytes * 100 / fileSize, so
         * 250 of 1,000 bytes gives 25.
         */
        public final void bindProgress(@NonNull ViewHolder holder, @NonNull DownloadHelper.DownloadProgress progress) {
            final long bytes = progress.bytes;
            final long fileSize = progress.fileSize;

            final String sizeText = DownloadHelper.sizes(
                DownloaderActivity.this,
                bytes,
                fileSize
            );

            holder.sizeLabel.setText(sizeText);

            final ProgressBar progressBar = holder.progressBar;

            final boolean inDeterminate = (
                fileSize <= 0
                || bytes < 0
                || bytes > fileSize
            );

            if (inDeterminate) {
                progressBar.setIndeterminate(true);
            } else {
                progressBar.setIndeterminate(false);

                final int percent = (int) (bytes * 100 / fileSize);
                progressBar.setProgress(percent);
            }
        }

        /**
         * Looks up the row's views once and wires the click, long-click, checkbox and delete
         * listeners, each of which reports back to the enclosing adapter.
         */
        public final class ViewHolder extends RecyclerView.ViewHolder {
            public final ImageView thumbnail;
            public final LinearLayout dateHeader;
            public final TextView dateLabel;
            public final TextView nameLabel;
            public final RoundTextView statusLabel;
            public final ProgressBar progressBar;
            public final TextView sizeLabel;
            public final SwipeLayout swipeLayout;
            public final CheckBox checkBox;
            public Download download;
            public Future<?> pendingTask;

            public ViewHolder(@NonNull View view) {
                super(view);

                thumbnail = view.findViewById(R.id.id);
                dateHeader = view.findViewById(R.id.recycler_header);

                final LinearLayout mainContent = view.findViewById(R.id.main);

                dateLabel = view.findViewById(R.id.last_view);
                nameLabel = view.findViewById(R.id.name_ed);
                statusLabel = view.findViewById(R.id.status);
                progressBar = view.findViewById(R.id.dp_bar);
                sizeLabel = view.findViewById(R.id.created);

                final ImageView deleteButton = view.findViewById(R.id.del_img);
                swipeLayout = view.findViewById(R.id.btn_swipe);
                checkBox = view.findViewById(R.id.cb);

                checkBox.setOnClickListener(new CheckBoxClickAction(this, DownloadAdapter.this));

                // Keeps at most one row swiped open at a time
                final class DragListener implements SwipeLayout.SwipeListener {
                    @Override
                    public final void onStartOpen(SwipeLayout layout) {
                    }

                    @Override
                    public final void onOpen(@NonNull SwipeLayout layout) {
                        final SwipeLayout current = openSwipeLayout;

                        // Opening a row closes the one that was open before and records the new
                        // one; closing clears the record only if it is that same row.
                        if (current != null && !StringUtils.areEqual(current, layout)) {
                            current.close();
                        }

                        openSwipeLayout = layout;
                    }

                    @Override
                    public final void onStartClose(SwipeLayout layout) {
                    }

                    @Override
                    public final void onClose(SwipeLayout layout) {
                        if (StringUtils.areEqual(openSwipeLayout, layout)) {
                            openSwipeLayout = null;
                        }
                    }

                    @Override
                    public final void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                    }

                    @Override
                    public final void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                    }
                }

                swipeLayout.addSwipeListener(new DragListener());

                mainContent.setOnClickListener(new RowClickListener(this, DownloadAdapter.this));

                mainContent.setOnLongClickListener(new RowLongClickListener(this, DownloadAdapter.this));

                deleteButton.setOnClickListener(new ItemActionClickListener(this, DownloadAdapter.this));
            }
        }

        // Removes and returns the items matching the predicate; running downloads always stay
        public final ArrayList<Download> removeWhere(UnaryFunction predicate) {
            final ArrayList<Download> result = new ArrayList<>();
            final ArrayList<Download> keep = new ArrayList<>();

            int index = 0;

            for (final Download item : list) {
                // The predicate receives the row's index before any removal. For a list [A done, B
                // running, C failed] with every index matching, A and C are returned and B is
                // kept.
                if ((boolean) predicate.invoke(index) && item.status != Download.IN_PROGRESS) {
                    result.add(item);
                } else {
                    keep.add(item);
                }

                index++;
            }

            // The list is refilled in place rather than replaced, so it must be mutable; kept rows
            // keep their order.
            list.clear();
            list.addAll(keep);

            return result;
        }

        /**
         * Rebuilds activePositions (running) and queuedPositions (failed) from scratch, and rows
         * with any other status go in neither; it must follow any change to list, since both sets
         * hold positions.
         */
        public final void refreshStatus() {
            activePositions.clear();
            queuedPositions.clear();

            int position = 0;

            for (final Download item : list) {
                switch (item.status) {
                    case Download.IN_PROGRESS: {
                        activePositions.add(position);
                        break;
                    }
                    case Download.FAILED: {
                        queuedPositions.add(position);
                        break;
                    }
                }

                position++;
            }

            updateRunningBanner();
        }

        public final void updateRunningBanner() {
            if (activePositions.isEmpty()) {
                binding.runningText.setVisibility(View.GONE);
            } else {
                binding.runningText.setText(getString(
                    R.string.active_downloads,
                    activePositions.size()
                ));

                binding.runningText.setVisibility(View.VISIBLE);
            }

            // While downloads are running, posts one ProgressRefreshTask to run half a second
            // later. progressScheduled takes the result of postDelayed, so a failed post leaves it
            // false and a later call can try again.
            if (!progressScheduled && !activePositions.isEmpty()) {
                final ProgressRefreshTask updateTask = new ProgressRefreshTask(0, this);

                progressScheduled = handler.postDelayed(updateTask, 500L);
            }
        }
    }
}

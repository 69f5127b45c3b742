/*
 * Shows stored bookmarks in a one-column list, newest first. queryBookmarks applies an optional
 * title search and a favourites filter, and its result replaces the adapter's list. A header,
 * refreshed on scroll, tells how many local days ago the first visible bookmark was saved. Rows
 * hide their date label when they share a local day with the row above. Selection mode, toggled
 * from the menu and left with Back, shows check boxes and turns off swiping. The clear action
 * deletes the checked rows or the whole list from both the adapter and the store.
 */
package net.dornedor.commons;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import io.objectbox.query.QueryBuilder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import net.dornedor.AppBar;
import net.dornedor.BaseActivity;
import net.dornedor.BookmarkCheckListener;
import net.dornedor.BookmarkLongPressAction;
import net.dornedor.BookmarkMoreClickListener;
import net.dornedor.BookmarkNavigationListener;
import net.dornedor.BookmarkProperties;
import net.dornedor.BookmarkRowClickListener;
import net.dornedor.BookmarkRowLongClickListener;
import net.dornedor.BookmarkToolbarListener;
import net.dornedor.BookmarksBinding;
import net.dornedor.StringUtils;
import net.dornedor.CollectionUtil;
import net.dornedor.Callback2;
import net.dornedor.LambdaBase;
import net.dornedor.LazyValue;
import net.dornedor.ThumbnailJob;
import net.dornedor.UiUtils;
import net.dornedor.VoidResult;
import net.dornedor.KeyValuePair;
import net.dornedor.commons.ObjectBox.Bookmark;
import net.dornedor.commons.view.ConfirmDialog;

/** Activity displaying a list of bookmarks. */
public final class BookmarkActivity extends BaseActivity {

    public BookmarksBinding binding;

    public BookmarkAdapter adapter;

    /**
     * Row whose swipe menu is open, kept by SwipeStateListener so that opening another row closes
     * this one; null when none is open.
     */
    public SwipeLayout openSwipeLayout;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * True while rows show check boxes; the select action toggles it, and Back clears it together
     * with the adapter's selection.
     */
    public boolean selectionMode;
    /**
     * When true, queryBookmarks keeps only favourite bookmarks; the sync menu action flips it.
     */
    public boolean favoritesOnly;
    /**
     * Starts from the stored grouping setting; the grouping action flips it and writes it back
     * through UiUtils.
     */
    public boolean groupedByDay = AppState.isGroupedByDay();

    public final LazyValue<DateFormat> dateFormatLazy = new LazyValue<>(DateFormatProvider.INSTANCE);

    /**
     * Local offset in milliseconds that toEpochDay adds: the raw offset, plus DST savings if
     * daylight time is in effect when the value is computed.
     */
    public final LazyValue<Number> timeZoneOffsetLazy = new LazyValue<>(TimeZoneOffsetProvider.INSTANCE);

    /**
     * Shifts a UTC epoch time by the local offset and divides by one day, which gives a local day
     * number. With an offset of +2 h (7,200,000 ms), 23:00 UTC already yields the next day's
     * number, because 23 h + 2 h passes midnight. Callers only compare results or subtract them.
     */
    public long toEpochDay(long dateMs) {
        return (timeZoneOffsetLazy.getValue().longValue() + dateMs) / DateUtils.DAY_IN_MILLIS;
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode, clearing the selection and redrawing the rows. It
        // falls through to the default Back handling only when no selection is active.
        if (selectionMode) {
            selectionMode = false;
            if (adapter != null) {
                adapter.selectable = false;
                adapter.selectedItems.clear();
                adapter.notifyDataSetChanged();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiUtils.applyTheme(this);

        binding = BookmarksBinding.inflate(getLayoutInflater());
        View root = binding.root;
        setContentView(root);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setToolbar(toolbar);

        AppBar actionbar = getAppBar();
        if (actionbar != null) {
            actionbar.setHomeEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new BookmarkNavigationListener(this, 0));

        final GridLayoutManager layoutManager = new GridLayoutManager(this, 1);

        binding.list.setLayoutManager(layoutManager);

        // Loads the list with no search text and the current favourites filter, then attaches the
        // three click actions to the adapter.
        adapter = new BookmarkAdapter(queryBookmarks(null));

        adapter.onPrimaryClick = new BookmarkOpenAction(adapter, this);

        adapter.onSecondaryClick = new BookmarkMenuAction(adapter, this);

        adapter.onTertiaryClick = new BookmarkLongPressAction(this);

        binding.list.setAdapter(adapter);

        // The header follows the first visible row, so it is recomputed on every scroll and once
        // right after setup.
        binding.list.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        updateHeader(layoutManager);
                    }
                });

        // Before the first layout pass no row is visible, so findFirstVisibleItemPosition returns
        // -1 and the header shows the start-of-list text.
        updateHeader(layoutManager);

        toolbar.setOnClickListener(new BookmarkToolbarListener(this, 0));

        UiUtils.showTip(this, "tip_uds", getString(R.string.tips_bookmarks));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bookmarks, menu);

        android.view.MenuItem item = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) (item != null ? item.getActionView() : null);
        if (searchView != null) {
            searchView.setIconified(true);

            searchView.setOnQueryTextListener(
                    new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextChange(String newText) {
                            // Each change in the search text queries the store again with a
                            // title-contains filter, keeping the favourites filter, and replaces
                            // the whole list. Returning false from submit leaves that to the
                            // default handling.
                            if (adapter == null) return false;
                            List<Bookmark> result = queryBookmarks(newText);
                            adapter.bookmarks = result;
                            adapter.notifyDataSetChanged();
                            return true;
                        }

                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            return false;
                        }
                    });

            // With no bookmarks, search, select and clear are disabled.
            if (adapter == null || adapter.getItemCount() == 0) {
                item.setEnabled(false);
                menu.findItem(R.id.action_select).setEnabled(false);
                menu.findItem(R.id.action_clear).setEnabled(false);
            }

            menu.findItem(R.id.action_grouping).setTitle(groupedByDay ? R.string.groupByDay : R.string.groupByDefault);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_sync:
                // The sync item toggles the favourites filter, switches its icon and title, and
                // reloads the list with no search text. While features are locked it only shows
                // the unlock dialog.
                if (!AppState.featuresUnlocked) {
                    UiUtils.showUnlockDialog(this);
                    break;
                } else {
                    BookmarkAdapter adapt = adapter;
                    if (adapt == null) break;
                    boolean show = !favoritesOnly;
                    favoritesOnly = show;
                    item.setIcon(show ? R.drawable.affection_filled : R.drawable.affection);
                    item.setTitle(show ? R.string.favoritesOnly : R.string.showAll);
                    List<Bookmark> bookmarks = queryBookmarks(null);
                    adapt.bookmarks = bookmarks;
                    adapt.notifyDataSetChanged();
                }
                break;

            case R.id.action_select:
                // Turning selection off also empties the selection, so no checked rows linger for
                // the next time.
                selectionMode = !selectionMode;
                var adapt = adapter;
                if (adapt != null) {
                    adapt.selectable = selectionMode;
                    if (!selectionMode) adapt.selectedItems.clear();
                    adapt.notifyDataSetChanged();
                }

                item.setIcon(
                        selectionMode ? R.drawable.action_select_enabled : R.drawable.action_select);

                break;
            case R.id.action_clear:
                // Asks for confirmation before deleting. The message says whether only the
                // selected rows or everything will go. DeleteSelectedAction makes the same choice
                // from selectionMode at the moment of confirmation.
                final ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
                final String title = getString(R.string.confirmClearAll);
                final ConfirmDialog dialog = builder.dialog;
                dialog.title = title;
                dialog.message = getString(selectionMode ? R.string.confirmDeleteSelected : R.string.confirmClearAllSubtext);
                dialog.onConfirm = new DeleteSelectedAction();
                dialog.show();

                break;
            case R.id.action_grouping:
                // Only the stored setting and the item title change here; the list is not queried
                // again.
                groupedByDay = !groupedByDay;
                UiUtils.setGroupedByDay(this, groupedByDay);
                item.setTitle(groupedByDay ? R.string.groupByDay : R.string.groupByDefault);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        UiUtils.prepareMenu(featureId, menu);

        return super.onPreparePanel(featureId, view, menu);
    }

    /**
     * Builds a store query: favourites only when that filter is on, title containing the search
     * text when one is given (null means no title filter), ordered by date, newest first. With no
     * store it returns an empty list instead of failing.
     */
    public List<Bookmark> queryBookmarks(String search) {
        final var box = AppState.bookmarkBox;
        final var builder = box == null ? null : box.query();
        if (builder == null) return new ArrayList<>();
        if (favoritesOnly) {
            builder.equal(BookmarkProperties.favorite, true);
        }
        if (search != null) {
            builder.contains(
                    BookmarkProperties.title,
                    search);
        }
        builder.order(BookmarkProperties.date, QueryBuilder.DESCENDING);
        return builder.build().find();
    }


    public void updateHeader(GridLayoutManager layoutManager) {
        if (adapter == null) return;
        if (layoutManager == null) return;
        final int firstVisiblePos = layoutManager.findFirstVisibleItemPosition();
        // -1 means no row is laid out, for example when the list is empty.
        if (firstVisiblePos == -1) {
            binding.header.setText(getText(R.string.startOfList));
            return;
        }
        // The gap compares local day numbers, not elapsed 24-hour spans: a bookmark saved at 23:50
        // yesterday and viewed at 00:10 today gives 1, so the label reads yesterday. The label is
        // the today or yesterday text, or the gap count followed by the days-ago text, and then
        // the formatted date.
        final long firstVisibleDate = adapter.bookmarks.get(firstVisiblePos).date.getTime();
        final long todayDate = System.currentTimeMillis();
        long daysDiff = toEpochDay(todayDate) - toEpochDay(firstVisibleDate);
        binding.header.setText(
                daysDiff == 0
                        ? getString(R.string.ud_today)
                        + dateFormatLazy.getValue().format(firstVisibleDate)
                        : (daysDiff == 1
                        ? getString(R.string.ud_yesterday)
                        + dateFormatLazy.getValue().format(firstVisibleDate)
                        : daysDiff
                        + getString(R.string.ud_daysAgo)
                        + dateFormatLazy.getValue().format(firstVisibleDate)));
    }

    /**
     * Works only while day grouping is on. It stamps every given bookmark with the current time
     * and queues each one, paired with TRUE, as a change for AppState. The delete action passes
     * the bookmarks it removed.
     */
    public void enqueueBookmarks(List<? extends Bookmark> bookmarkList) {
        if (!AppState.isGroupedByDay()) return;
        final var now = new Date();
        final var jobList = new ArrayList(CollectionUtil.capacityFor(bookmarkList));
        for (var item : bookmarkList) {
            item.date = now;
            jobList.add(new KeyValuePair(item, Boolean.TRUE));
        }
        AppState.enqueueChanges(jobList);
    }

    public static final int PLACEHOLDER_INDEX = 0;

    /**
     * Binds bookmarks to rows. The bookmarks list is replaced wholesale by searches and by the
     * delete action, and each change is followed by notifyDataSetChanged. selectedItems holds the
     * checked bookmarks and is shown only while selectable is true.
     */
    public final class BookmarkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public final LayoutInflater inflater;
        public Callback2<? super View, ? super Integer, VoidResult> onPrimaryClick;
        public Callback2<? super View, ? super Integer, VoidResult> onSecondaryClick;
        public Callback2<? super View, ? super Integer, VoidResult> onTertiaryClick;

        public final ArrayList<Bookmark> selectedItems;
        public boolean selectable;
        public final DateFormat dateFormat;
        public List<Bookmark> bookmarks;
        /**
         * Runs thumbnail jobs off the UI thread; each row keeps the Future of its job on the
         * holder so a later bind can cancel it.
         */
        public final ThreadPoolExecutor executor;

        public BookmarkAdapter(List<Bookmark> bookmarks) {
            this.bookmarks = bookmarks;
            this.executor = Utils.newExecutor();
            this.selectedItems = new ArrayList<>();
            this.inflater = LayoutInflater.from(BookmarkActivity.this);
            this.dateFormat = DateFormat.getDateInstance();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BookmarkViewHolder(inflater.inflate(R.layout.list_bookmark, parent, false));
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            BookmarkViewHolder viewHolder = (BookmarkViewHolder) holder;
            final Bookmark bookmark = bookmarks.get(position);
            viewHolder.boundBookmark = bookmark;
            // A row shows its date header only when it falls on a different local day from the row
            // above; the first row always shows it. For rows saved at 10:00 and 08:00 on the same
            // local day, the second row hides its header.
            if (position > 0) {
                final long bookmarkDate = bookmark.date.getTime();
                final long lastDate = bookmarks.get(position - 1).date.getTime();
                if (toEpochDay(bookmarkDate) == toEpochDay(lastDate)) {
                    viewHolder.infoContainer.setVisibility(View.GONE);
                } else {
                    viewHolder.infoContainer.setVisibility(View.VISIBLE);
                    viewHolder.dateText.setText(dateFormat.format(bookmark.date));
                }
            } else {
                viewHolder.infoContainer.setVisibility(View.VISIBLE);
                viewHolder.dateText.setText(dateFormat.format(bookmark.date));
            }

            viewHolder.titleText.setText(bookmark.title);

            // Check boxes appear only in selection mode and show whether the bookmark is in
            // selectedItems. Swiping is off while selecting, and left swipe is always off.
            viewHolder.checkBox.setVisibility(selectable ? View.VISIBLE : View.GONE);
            if (selectable) {
                viewHolder.checkBox.setChecked(selectedItems.contains(bookmark));
            }

            viewHolder.swipeLayout.setSwipeEnabled(!selectable);
            viewHolder.swipeLayout.setLeftSwipeEnabled(false);

            // A recycled holder may still have a job for its previous bookmark. cancel(false)
            // stops that job if it has not started yet and lets a running one finish; the
            // placeholder is shown meanwhile.
            if (viewHolder.pendingThumbFuture != null) {
                viewHolder.pendingThumbFuture.cancel(false);
            }

            final BookmarkActivity activity = BookmarkActivity.this;
            Drawable fallback = ContextCompat.getDrawable(activity, R.drawable.placeholder);
            viewHolder.thumbImage.setImageDrawable(fallback);

            final String workId = bookmark.workId;
            // Thumbnails are fetched only when features are unlocked and the work id is not "-1";
            // otherwise the placeholder stays.
            if (AppState.featuresUnlocked && !StringUtils.areEqual("-1", workId)) {
                viewHolder.pendingThumbFuture =
                        executor.submit(new ThumbnailJob(workId, bookmark, activity, holder));
            }
        }

        @Override
        public int getItemCount() {
            return bookmarks.size();
        }

        /**
         * Caches the row's views and wires its listeners once, when the holder is created;
         * boundBookmark and pendingThumbFuture change on every bind.
         */
        public final class BookmarkViewHolder extends RecyclerView.ViewHolder {

            public final ImageView thumbImage;
            public final TextView dateText;
            public final TextView titleText;

            public Bookmark boundBookmark;
            public final SwipeLayout swipeLayout;
            public final LinearLayout infoContainer;
            public final CheckBox checkBox;

            public Future<?> pendingThumbFuture;

            public BookmarkViewHolder(View itemView) {
                super(itemView);

                thumbImage = itemView.findViewById(R.id.icon);
                dateText = itemView.findViewById(R.id.date);
                infoContainer = itemView.findViewById(R.id.date_layout);
                final LinearLayout rowLayout = itemView.findViewById(R.id.row_layout);
                titleText = itemView.findViewById(R.id.title);

                final ImageView btnMore = itemView.findViewById(R.id.btn_more);
                swipeLayout = itemView.findViewById(R.id.swipe_layout);
                checkBox = itemView.findViewById(R.id.selection_checkbox);
                checkBox.setOnClickListener(new BookmarkCheckListener(this, 0, BookmarkAdapter.this));

                // All rows report to the activity's open-row record through this listener, so
                // opening one row's swipe menu closes the row opened before.
                var listener = new SwipeStateListener(BookmarkActivity.this);
                swipeLayout.addSwipeListener(listener);
                rowLayout.setOnClickListener(new BookmarkRowClickListener(BookmarkAdapter.this, this));

                rowLayout.setOnLongClickListener(new BookmarkRowLongClickListener(BookmarkAdapter.this, this));

                btnMore.setOnClickListener(new BookmarkMoreClickListener(BookmarkAdapter.this, 0, this));
            }
        }
    }

    /**
     * Runs when the clear dialog is confirmed. In selection mode it deletes the checked bookmarks,
     * otherwise the whole displayed list, first from the adapter, then from the store, and then
     * passes them to enqueueBookmarks. With no adapter nothing happens; with no store nothing is
     * removed or queued.
     */
    private class DeleteSelectedAction extends LambdaBase implements Callback2<ConfirmDialog, View, VoidResult> {
        public DeleteSelectedAction() {
            super(2);
        }

        /**
         * @param dialog    unused
         * @param alertView unused
         */
        @Override
        public VoidResult invoke(ConfirmDialog dialog, View alertView) {
            VoidResult ret = VoidResult.INSTANCE;

            List<Bookmark> deleted;


            if (selectionMode) {
                var adapt = adapter;
                if (adapt != null) {
                    // Copies the selection before clearing it, because the same bookmarks are then
                    // removed from the store.
                    deleted = new ArrayList<Bookmark>(adapt.selectedItems);
                    adapt.bookmarks.removeAll(deleted);
                    adapt.selectedItems.clear();
                    adapt.notifyDataSetChanged();
                } else {
                    deleted = null;
                }
            } else {
                var adapt = adapter;
                if (adapt != null) {
                    // Keeps the displayed list object itself for the store removal and gives the
                    // adapter a fresh empty list.
                    deleted = adapt.bookmarks;
                    adapt.bookmarks = new ArrayList<Bookmark>();
                    adapt.notifyDataSetChanged();
                } else {
                    deleted = null;
                }
            }

            if (deleted != null) {
                var box = AppState.bookmarkBox;
                if (box != null)
                    box.remove(deleted);
                else ret = null;

                if (ret != null) enqueueBookmarks(deleted);
            }

            // The dialog gets the shared void result whether or not the store was available.
            return VoidResult.INSTANCE;
        }
    }
}

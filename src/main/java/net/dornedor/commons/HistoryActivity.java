/*
 * Shows the stored browsing history as a swipeable list grouped by date, and hands the URL of a
 * tapped entry back to the calling activity. onCreate loads entries from AppConfig.historyBox
 * newest first, trims them to AppConfig.historyLimit and passes them to HistoryAdapter. The
 * adapter's listener fields call back into the activity to open, inspect or delete a row. The
 * options menu clears entries, toggles multi-selection, and toggles a filter that re-queries the
 * box inside the trimmed window. Static helpers record visits, pull artwork ids out of URLs and
 * fetch thumbnails asynchronously; onThumbnailLoaded posts results back to the UI through
 * uiHandler, and selection state is kept both in selectionMode and in the adapter's
 * inSelectionMode and selectedItems, which the code updates together.
 */
package net.dornedor.commons;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import io.objectbox.Cursor;
import io.objectbox.query.Query;
import io.objectbox.query.QueryBuilder;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

import net.dornedor.AppConfig;
import net.dornedor.BaseActivity;
import net.dornedor.BookmarkProperties;
import net.dornedor.DetailsCallback;
import io.objectbox.Box;
import io.objectbox.Property;
import net.dornedor.HistoryEntityInfo;
import net.dornedor.ImageDownloader;
import net.dornedor.MessageDialogBuilder;
import net.dornedor.NetworkUtils;
import net.dornedor.commons.ObjectBox.Bookmark;
import net.dornedor.commons.ObjectBox.History;

/**
 * Started for a result: every path that picks a URL ends in finishWithUrl, which returns it under
 * the extra key "u".
 */
public class HistoryActivity extends BaseActivity {

    public RecyclerView historyList;
    public TextView dateLabel;
    public HistoryAdapter adapter;
    /**
     * The row currently swiped open. onOpen sets it and closes any other open row first; onClose
     * clears it only when the closing row is this one.
     */
    public SwipeLayout openSwipeLayout;
    /**
     * Both menu items are assigned in onCreateOptionsMenu and are null until the menu has been
     * inflated; their icons are swapped when selection mode or the filter toggles.
     */
    public MenuItem selectMenuItem;
    public MenuItem filterMenuItem;

    // Use this handler to perform UI operations from different threads
    public Handler uiHandler = new Handler();

    // multi selection
    public boolean selectionMode = false;
    /**
     * Toggled from the menu only when AppConfig.premium is set; when on, the list holds only
     * entries whose workId is not "-1".
     */
    public boolean favoriteFilter = false;

    /**
     * Timestamp of the oldest entry left after onCreate trims the list, used as the lower bound
     * when the filter re-queries. It stays 0 when history is empty.
     */
    public long oldestTimestamp = 0;

    @Override
    public void onBackPressed() {
        // In selection mode, Back only leaves the mode: it drops the checked entries and rebinds
        // every row so the checkboxes hide and swiping returns. The next Back goes to the
        // dispatcher.
        if (selectionMode) {
            selectionMode = false;
            adapter.inSelectionMode = false;
            adapter.selectedItems.clear();
            adapter.notifyDataSetChanged();
            return;
        }
        getOnBackPressedDispatcher().onBackPressed();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme comes from the "dm" setting and is applied before setContentView, so the
        // inflated layout picks it up.
        boolean darkMode = AppConfig.getBoolean("dm", false);
        setTheme(darkMode ? R.style.InnerTheme_Dark : R.style.InnerTheme);
        setContentView(R.layout.activity_history);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener((View view) -> {
            finish();
        });

        historyList = findViewById(R.id.historyList);
        dateLabel = findViewById(R.id.dateLabel);

        GridLayoutManager currentManager = new GridLayoutManager(this, 1);
        historyList.setLayoutManager(currentManager);

        // Sorted newest first, so index 0 is the latest visit and the last index is the oldest one
        // kept.
        QueryBuilder<History> historyOrder = AppConfig.historyBox.query();
        historyOrder.order(HistoryEntityInfo.timestamp, QueryBuilder.DESCENDING);
        Query<History> query = historyOrder.build();

        List<History> historyItems;

        historyItems = query.find();

        int psize = historyItems.size();
        // Example: 150 stored entries and a historyLimit of 100 give subList(0, 100), the 100
        // newest. psize is then set to 100 so the oldest-entry lookup below indexes the trimmed
        // list.
        if (psize > AppConfig.historyLimit) {
            historyItems = historyItems.subList(0, AppConfig.historyLimit);
            if (!AppConfig.premium) {

                // psize still holds the untrimmed count here. With 150 entries and a freeLimit of
                // 50, eAllow is 50, and it fills the hint's first argument, with historyLimit as
                // the second.
                int eAllow = Math.min(psize, AppConfig.freeLimit);

                MessageDialogBuilder clearHistoryDialog = new MessageDialogBuilder(this, null);
                clearHistoryDialog.title = getText(R.string.app_name);
                clearHistoryDialog.negativeText = getText(R.string.cancel);
                clearHistoryDialog.positiveText = getText(R.string.donate);
                clearHistoryDialog.message = String.format(getString(R.string.premium_hint_lists), eAllow, AppConfig.historyLimit);
                clearHistoryDialog.onPositiveClick = (dialog, which) -> {
                    finishWithUrl("pxvr://prem-act/");
                };
                clearHistoryDialog.show();
            }
            psize = AppConfig.historyLimit;
        }
        // An empty history skips this, leaving oldestTimestamp at 0, so a later filter query has
        // no lower bound.
        if (psize > 0) {
            oldestTimestamp = historyItems.get(psize - 1).timestamp;
        }


        adapter = new HistoryAdapter(historyItems);
        historyList.setAdapter(adapter);

        // pos is the adapter position at click time and indexes adapter.items, which may be the
        // filtered list rather than the one loaded here.
        adapter.onItemClickListener = (View view, int pos) -> {
            String url = adapter.items.get(pos).url;
            finishWithUrl(url);
        };

        // Builds a dialog that shows only a list of actions. Labels and actions are appended in
        // the same order, and each action reads the entry at the pos captured when the long click
        // happened.
        adapter.onItemLongClickListener = (View view, int pos) -> {
            MessageDialogBuilder historyItemMoreInfoDialog = new MessageDialogBuilder(this, null);
            historyItemMoreInfoDialog.title = getText(R.string.app_name);
            historyItemMoreInfoDialog.negativeText = getText(R.string.cancel);
            historyItemMoreInfoDialog.showMessage = false;
            historyItemMoreInfoDialog.showPositiveButton = false;
            historyItemMoreInfoDialog.showInput = false;
            historyItemMoreInfoDialog.showCheckBox = false;

            MessageDialogBuilder.OnDialogClickListener copyTitleAction = (dialog, actionView) -> {
                NetworkUtils.copyToClipboard(this, getText(R.string.copy_title), adapter.items.get(pos).title);
                Toast.makeText(this, getString(R.string.title_copied), Toast.LENGTH_SHORT).show();
            };
            historyItemMoreInfoDialog.itemLabels.add(getText(R.string.copy_title));
            historyItemMoreInfoDialog.itemActions.add(copyTitleAction);

            MessageDialogBuilder.OnDialogClickListener copyUrlAction = (dialog, actionView) -> {
                NetworkUtils.copyToClipboard(this, getText(R.string.copy_url), adapter.items.get(pos).url);
                Toast.makeText(this, getString(R.string.url_copied), Toast.LENGTH_SHORT).show();
            };
            historyItemMoreInfoDialog.itemLabels.add(getText(R.string.copy_url));
            historyItemMoreInfoDialog.itemActions.add(copyUrlAction);

            MessageDialogBuilder.OnDialogClickListener shareAction = (dialog, actionView) -> {
                NetworkUtils.share(this, adapter.items.get(pos).url, adapter.items.get(pos).title);
            };
            historyItemMoreInfoDialog.itemLabels.add(getText(R.string.common_share));
            historyItemMoreInfoDialog.itemActions.add(shareAction);

            historyItemMoreInfoDialog.show();
        };

        // Deletes the stored record by id and its cached thumbnail file, then removes the row.
        // Rows from pos onward are rebound because each row's date header depends on the row above
        // it: deleting the first row of a day must reveal the header on the next row.
        adapter.onDeleteListener = (View view, int pos) -> {
            History itemToDelete = adapter.items.get(pos);
            AppConfig.historyBox.remove(itemToDelete.id);
            String thumbhash = itemToDelete.thumbCache;
            if (thumbhash != null) {
                ImageDownloader.deleteCachedFile(thumbhash, this.getCacheDir());
            }

            adapter.items.remove(pos);
            adapter.notifyItemRemoved(pos);
            int newListLength = adapter.getItemCount();
            adapter.notifyItemRangeChanged(pos, newListLength);

        };

        // The same GridLayoutManager set above, fetched back for the scroll listener and the first
        // label update.
        GridLayoutManager layoutManager = (GridLayoutManager) historyList.getLayoutManager();
        historyList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Each scroll step recomputes the label from the first visible row, so it names
                // the day being looked at.
                HistoryActivity.scrollUpdateDate(HistoryActivity.this, layoutManager);
            }
        });

        // Sets the label once before any scrolling happens, so it is correct on first display.
        updateDateLabel(layoutManager);

        // Tapping the toolbar scrolls back to position 0, the newest entry.
        toolbar.setOnClickListener((View view) -> {
            historyList.smoothScrollToPosition(0);
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps references to the select and filter items so onOptionsItemSelected can swap their
        // icons later.
        getMenuInflater().inflate(R.menu.history_context, menu);
        MenuItem searchItem = menu.findItem(R.id.sbox);
        selectMenuItem = menu.findItem(R.id.selectAction);
        filterMenuItem = menu.findItem(R.id.favFilter);

        SearchView mSearchView = null;
        if (searchItem != null) {
            mSearchView = (SearchView) searchItem.getActionView();
        }
        if (mSearchView != null) {
            mSearchView.setIconified(true);
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return true;
                }
            });

            // When the list is empty at menu creation, search, selection and clearing are
            // disabled. This check only runs when the search item supplies a SearchView.
            int initResultCount = adapter.getItemCount();

            if (initResultCount == 0) {
                //disable search, selection and clearing
                searchItem.setEnabled(false);
                menu.findItem(R.id.selectAction).setEnabled(false);
                menu.findItem(R.id.clearhistory).setEnabled(false);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.clearhistory:
                // In selection mode the clear action deletes only the checked entries; otherwise
                // control falls to the clear-all dialog below.
                if (selectionMode) {
                    //delete all selected items
                    MessageDialogBuilder clearHistoryDialog = new MessageDialogBuilder(this, null);
                    clearHistoryDialog.title = getText(R.string.app_name);
                    clearHistoryDialog.negativeText = getText(R.string.cancel);
                    clearHistoryDialog.positiveText = getString(R.string.delete);
                    clearHistoryDialog.message = getString(R.string.delete_history_selected);
                    clearHistoryDialog.onPositiveClick = (dialog, which) -> {
                        //cleanup
                        List<History> itemsToDelete = new ArrayList<>(adapter.selectedItems);

                        for (History i : adapter.selectedItems) {
                            // Removes by object equality, so each checked History has to be an
                            // element of adapter.items; the same objects are added to
                            // selectedItems during binding.
                            adapter.items.remove(i);
                        }
                        adapter.selectedItems.clear();
                        adapter.notifyDataSetChanged();

                        AppConfig.historyBox.remove(itemsToDelete);
                    };
                    clearHistoryDialog.show();

                    break;
                }

                MessageDialogBuilder clearAllDialog = new MessageDialogBuilder(this, null);
                clearAllDialog.title = getText(R.string.app_name);
                clearAllDialog.negativeText = getText(R.string.cancel);
                clearAllDialog.positiveText = getString(R.string.delete);
                clearAllDialog.message = getString(R.string.delete_history);
                clearAllDialog.onPositiveClick = (dialog, which) -> {
                    // The list is emptied and redrawn first. Then every stored record is deleted
                    // through a writer cursor. releaseWriter sits in finally so the writer is
                    // released even when deleteAll or commitWriter throws.
                    adapter.items.clear();
                    adapter.notifyDataSetChanged();

                    Box<History> hBox = AppConfig.historyBox;
                    Cursor<History> cursor = hBox.writerCursor();
                    try {
                        cursor.deleteAll();
                        hBox.commitWriter(cursor);
                    } finally {
                        hBox.releaseWriter(cursor);
                    }
                };
                clearAllDialog.show();
                break;
            case R.id.selectAction:
                //flip the current state
                selectionMode = !selectionMode;
                adapter.inSelectionMode = selectionMode;

                //cleanup on exit
                if (!selectionMode) {
                    adapter.selectedItems.clear();
                }

                adapter.notifyDataSetChanged();
                if (selectionMode) {
                    //on
                    selectMenuItem.setIcon(R.drawable.ic_select_all);
                } else {
                    //off
                    selectMenuItem.setIcon(R.drawable.ic_deselect_all);
                }
                break;

            case R.id.favFilter:
                // Without premium, the filter toggle shows a dialog instead, and its positive
                // button finishes with a fixed internal URL.
                if (AppConfig.premium) {
                    favoriteFilter = !favoriteFilter;
                    if (favoriteFilter)
                        filterMenuItem.setIcon(R.drawable.ic_filter);
                    else
                        filterMenuItem.setIcon(R.drawable.ic_filter_outline);

                    //Tune the adapter to perform the filter
                    QueryBuilder<History> historyOrder = AppConfig.historyBox.query();
                    if (favoriteFilter) {
                        // Entries with a workId other than "-1" are those whose URL matched
                        // WORK_ID when recordVisit stored them.
                        historyOrder.notEqual(HistoryEntityInfo.workId, "-1");
                    }
                    historyOrder.order(HistoryEntityInfo.timestamp, QueryBuilder.DESCENDING);
                    // only entries newer than the oldest entry loaded at start
                    Property<History> timestampProperty = HistoryEntityInfo.timestamp;
                    long oldest = oldestTimestamp;
                    // The lower bound is the oldest timestamp loaded in onCreate (that entry
                    // included), so both filter states stay within the window trimmed to
                    // historyLimit. When oldestTimestamp is 0, every entry passes.
                    historyOrder.greater(timestampProperty, oldest - 1);
                    Query<History> query = historyOrder.build();

                    List<History> filteredHistory;
                    filteredHistory = query.find();

                    // The adapter switches to the new list, so every position-based listener then
                    // indexes the filtered entries; rows are rebuilt with a full rebind.
                    adapter.items = filteredHistory;
                    adapter.notifyDataSetChanged();

                    break;
                } else {
                    //show donate dialog
                    MessageDialogBuilder donateDialog = new MessageDialogBuilder(this, null);
                    donateDialog.title = getText(R.string.app_name);
                    donateDialog.negativeText = getText(R.string.cancel);
                    donateDialog.positiveText = getText(R.string.donate);
                    donateDialog.message = String.format(getString(R.string.premium_hint), AppConfig.freeLimit, AppConfig.historyLimit);
                    donateDialog.onPositiveClick = (dialog, which) -> {
                        finishWithUrl("pxvr://prem-act/");
                    };
                    donateDialog.show();
                    break;
                }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        NetworkUtils.preparePanel(featureId, menu);
        return super.onPreparePanel(featureId, view, menu);
    }

    /**
     * Static bridge used by the scroll listener to reach this activity's label update.
     */
    public static void scrollUpdateDate(HistoryActivity activity, GridLayoutManager currentManager) {
        activity.updateDateLabel(currentManager);
    }

    public final void updateDateLabel(GridLayoutManager currentManager) {
        // A null manager means there is nothing to read positions from, so the label is left
        // unchanged.
        if (currentManager == null) return;
        int pos = currentManager.findFirstVisibleItemPosition();
        // findFirstVisibleItemPosition returns -1 when no row is shown, for example when the list
        // is empty, and the default text is used then.
        if (pos == -1) {
            dateLabel.setText(getText(R.string.default_date_label_text));
            return;
        }
        History itemAt = adapter.getItem(pos);
        long timestamp = itemAt.timestamp;
        // A date-only format in the default locale; formatting and parsing back with it drops the
        // time of day.
        DateFormat dateFormatBase = SimpleDateFormat.getDateInstance();

        // DateFormat.format accepts a Number and treats it as epoch milliseconds, so the long is
        // formatted directly.
        String dateString = dateFormatBase.format(timestamp);

        long now = System.currentTimeMillis();
        long then;

        long diff;

        try {
            //strip the time of day
            String noTimeNow = dateFormatBase.format(new Date());
            now = dateFormatBase.parse(noTimeNow).getTime();


            String noTimeThen = dateFormatBase.format(new Date(timestamp));
            then = dateFormatBase.parse(noTimeThen).getTime();
        } catch (Exception e) {
            // If either parse fails, then is set one day after now, making diff -1. No prefix
            // branch matches, and only the plain date is shown.
            then = now + DateUtils.DAY_IN_MILLIS;
        }

        // Both values are local midnights. Example: today at midnight minus a visit day two days
        // earlier gives 2 × DAY_IN_MILLIS, so diff is 2 and the label becomes "2" plus the
        // days-ago suffix plus the date.
        diff = (now - then) / DateUtils.DAY_IN_MILLIS;

        if (diff == 0) {
            dateString = getString(R.string.today_date_label_text) + dateString;
        } else if (diff == 1) {
            dateString = getString(R.string.yesterday_date_label_text) + dateString;
        } else if (diff > 1) {
            dateString = diff + getString(R.string.days_ago_suffix) + dateString;
        }

        dateLabel.setText(dateString);
    }

    /**
     * Row callback receiving the row view and its adapter position at the moment of the event.
     */
    public interface OnItemActionListener {
        void onAction(View view, int position);
    }

    // returns the url to the calling activity
    public final void finishWithUrl(String url) {
        // Reuses the starting intent, so the result carries its existing extras plus the URL under
        // "u" before the activity finishes with RESULT_OK.
        Intent data = getIntent();

        Bundle mBundle = new Bundle();
        mBundle.putString("u", url);

        data.putExtras(mBundle);
        setResult(RESULT_OK, data);
        finish();
    }

    // recycler view
    public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        // data is passed into the constructor
        public HistoryAdapter(List<History> historyItems) {
            // Keeps the given list itself, so row removals through items change the list the
            // activity passed in. Bookmarks are read and written through their own box from
            // AppConfig.boxStore.
            this.items = historyItems;
            this.inflater = LayoutInflater.from(HistoryActivity.this);
            this.bookmarkBox = AppConfig.boxStore.boxFor(Bookmark.class);

        }

        public final LayoutInflater inflater;
        public List<History> items;
        public OnItemActionListener onItemClickListener;
        public OnItemActionListener onItemLongClickListener;

        public OnItemActionListener onDeleteListener;

        /**
         * Date-only format used to build each row's header text and to compare a row's day with
         * the row above.
         */
        public final DateFormat dateFormat = DateFormat.getDateInstance();

        public Box<Bookmark> bookmarkBox;


        /**
         * Entries checked in selection mode. contains and remove go by History equality, and the
         * list is emptied when selection mode ends or after a selected delete.
         */
        public List<History> selectedItems = new ArrayList<>();
        public boolean inSelectionMode = false;


        // inflates the row layout from xml when needed
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Inflated with attachToRoot false because RecyclerView attaches the row itself.
            View view = inflater.inflate(R.layout.history_list_item, parent, false);
            return new ItemViewHolder(view);
        }

        // binds the data to the views in each row
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder viewHolder = (ItemViewHolder) holder;

            History item = items.get(position);

            String dateStamp = dateFormat.format(new Date(item.timestamp));

            // The header is shown on the first row, and on any row whose formatted date differs
            // from the row above. Example: visits at 10:00 and 08:00 on the same day produce one
            // header, above the 10:00 row.
            if (position > 0) {
                History prevBound = items.get(position - 1);

                if (dateStamp.equals(dateFormat.format(new Date(prevBound.timestamp)))) {
                    viewHolder.dateHeader.setVisibility(View.GONE);
                } else {
                    viewHolder.dateHeader.setVisibility(View.VISIBLE);
                    viewHolder.dateText.setText(dateStamp);
                }
            } else {
                viewHolder.dateHeader.setVisibility(View.VISIBLE);
                viewHolder.dateText.setText(dateStamp);
            }

            viewHolder.titleText.setText(item.title);

            // no swiping while selecting
            viewHolder.swipeLayout.setSwipeEnabled(!inSelectionMode);
            // Checkbox state is recomputed from selectedItems on each bind, because a recycled
            // holder still shows the previous entry's state.
            viewHolder.checkBox.setChecked(selectedItems.contains(item));
            if (inSelectionMode) {
                viewHolder.checkBox.setVisibility(View.VISIBLE);
            } else {
                viewHolder.checkBox.setVisibility(View.GONE);
            }
            // Replaces the listener from the previous bind and updates selectedItems for the entry
            // bound now.
            viewHolder.checkBox.setOnClickListener(view -> {
                if (viewHolder.checkBox.isChecked()) {
                    selectedItems.add(item);
                } else {
                    selectedItems.remove(item);
                }
            });


            // Holders are recycled, so the previous bind's listener is dropped before adding this one.
            viewHolder.swipeLayout.removeAllSwipeListener();
            viewHolder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {

                @Override
                public void onHandRelease(SwipeLayout layout, float x, float y) {

                }

                @Override
                public void onUpdate(SwipeLayout layout, int x, int y) {

                }

                @Override
                public void onStartOpen(SwipeLayout layout) {
                    // The star is looked up in the bookmark box each time a row starts opening, so
                    // it reflects bookmarks changed since the row was bound.
                    Bookmark foundBookmark = findBookmark(item.url);
                    if (foundBookmark != null) {
                        viewHolder.bookmarkButton.setImageDrawable(getDrawable(R.drawable.ic_star_solid));
                    } else {
                        viewHolder.bookmarkButton.setImageDrawable(getDrawable(R.drawable.ic_star_wire));
                    }
                }

                @Override
                public void onStartClose(SwipeLayout layout) {
                }

                @Override
                public void onOpen(SwipeLayout view) {
                    // keep only one row swiped open at a time
                    if (openSwipeLayout != null && !openSwipeLayout.equals(view)) {
                        openSwipeLayout.close(true, true);
                    }
                    openSwipeLayout = view;
                }

                @Override
                public void onClose(SwipeLayout layout) {
                    // Clears the reference only when the tracked row closes, so closing a
                    // different row does not forget the open one.
                    if (openSwipeLayout != null && openSwipeLayout.equals(layout)) {
                        openSwipeLayout = null;
                    }

                }
            });


            String thumbhash = item.thumbCache;
            // A cached file that decodes is shown directly. If decoding fails and the entry has an
            // artwork id, a download starts and the row updates later. If there is no artwork id,
            // a null bitmap is set, which clears the image.
            if (thumbhash != null) {
                Bitmap cachedThumbBitmap = null;
                File thumbfile = ImageDownloader.getCachedFile(thumbhash, HistoryActivity.this.getCacheDir());
                if (thumbfile != null && thumbfile.exists()) {
                    cachedThumbBitmap = BitmapFactory.decodeFile(thumbfile.getAbsolutePath());
                }

                if (cachedThumbBitmap == null && !"-1".equals(item.workId)) {
                    HistoryActivity.loadThumbnail(HistoryActivity.this, item, viewHolder);

                } else {
                    viewHolder.thumbnail.setImageBitmap(cachedThumbBitmap);
                }
            } else {
                //Something lightweight for placeholder
                Drawable placeholderThumb = getDrawable(R.drawable.ic_card_placeholder_dark);
                viewHolder.thumbnail.setImageDrawable(placeholderThumb);
            }

            viewHolder.itemContainer.setOnClickListener(view -> {
                if (onItemClickListener == null) return;

                // The position is read at click time, not captured at bind time, because deletions
                // shift rows without rebinding all of them.
                int adapterPosition = holder.getAdapterPosition();
                if (!inSelectionMode) {
                    onItemClickListener.onAction(holder.itemView, adapterPosition);
                } else {
                    // In selection mode a tap on the row toggles the checkbox and updates
                    // selectedItems, the same way tapping the checkbox does.
                    viewHolder.checkBox.setChecked(!viewHolder.checkBox.isChecked());
                    if (viewHolder.checkBox.isChecked()) {
                        selectedItems.add(item);
                    } else {
                        selectedItems.remove(item);
                    }
                }
            });
            viewHolder.itemContainer.setOnLongClickListener(view -> {
                // Returns true even in selection mode, so the long press is consumed there without
                // opening the actions dialog.
                if (onItemLongClickListener == null) return false;

                int adapterPosition = holder.getAdapterPosition();
                if (!inSelectionMode) {
                    onItemLongClickListener.onAction(holder.itemView, adapterPosition);
                }
                return true;
            });
            viewHolder.deleteButton.setOnClickListener((View view) -> {
                if (onDeleteListener == null) return;

                int adapterPosition = holder.getAdapterPosition();
                onDeleteListener.onAction(holder.itemView, adapterPosition);
            });
            viewHolder.bookmarkButton.setOnClickListener(view -> {
                // Toggles the bookmark for this entry's URL. An existing one is deleted through a
                // committed writer cursor, released in finally; otherwise a new one is stored with
                // the entry's title, URL and thumbUrl. The star icon is set to the new state and
                // the row closes.
                Bookmark foundBookmark = findBookmark(item.url);

                if (foundBookmark != null) {
                    //remove
                    Box<Bookmark> bBox = bookmarkBox;
                    Cursor<Bookmark> cursor = bBox.writerCursor();
                    try {
                        cursor.deleteEntity(cursor.getId(foundBookmark));
                        bBox.commitWriter(cursor);
                    } finally {
                        bBox.releaseWriter(cursor);
                    }

                    viewHolder.bookmarkButton.setImageDrawable(getDrawable(R.drawable.ic_star_wire));
                } else {
                    //add
                    addBookmark(bookmarkBox, item.title, item.url, item.thumbUrl);
                    viewHolder.bookmarkButton.setImageDrawable(getDrawable(R.drawable.ic_star_solid));
                }

                viewHolder.swipeLayout.close(true, true);
            });
        }

        /**
         * Returns the first bookmark whose url equals the given one, or null. An empty result
         * makes get(0) throw, and that exception is caught to produce the null; duplicates beyond
         * the first are ignored.
         */
        public final Bookmark findBookmark(String url) {
            QueryBuilder<Bookmark> bookmarkQuery = bookmarkBox.query();

            bookmarkQuery.equal(BookmarkProperties.url, url);

            Query<Bookmark> existingBookmarks = bookmarkQuery.build();
            List<Bookmark> results = existingBookmarks.find();

            Bookmark foundBookmark = null;
            try {
                foundBookmark = results.get(0);
                return foundBookmark;
            } catch (Exception e) {
            }
            return null;
        }

        /**
         * Reads from the current items list, so after a filter toggle or deletion the position
         * refers to that list.
         */
        public History getItem(int pos) {
            return items.get(pos);
        }

        // total number of rows
        @Override
        public int getItemCount() {
            return items.size();
        }


        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            super.onDetachedFromRecyclerView(recyclerView);
        }

        /**
         * Looks up a row's views once when the row is inflated, so binding does not search the
         * view tree again.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout dateHeader;
            public LinearLayout itemContainer;
            public TextView dateText;
            public TextView titleText;

            public SwipeLayout swipeLayout;
            public ImageView deleteButton;
            public ImageView bookmarkButton;

            public ImageView thumbnail;

            public CheckBox checkBox;

            public ItemViewHolder(View itemView) {
                super(itemView);
                dateHeader = itemView.findViewById(R.id.dateHeader);
                itemContainer = itemView.findViewById(R.id.ItemContainer);

                dateText = itemView.findViewById(R.id.dateText);
                thumbnail = itemView.findViewById(R.id.thumbImage);
                titleText = itemView.findViewById(R.id.titleText);

                deleteButton = itemView.findViewById(R.id.delete);
                bookmarkButton = itemView.findViewById(R.id.bookmark);

                swipeLayout = itemView.findViewById(R.id.swipe);

                checkBox = itemView.findViewById(R.id.checkBox);
            }
        }
    }

    /**
     * May be called from a download callback off the main thread, so all view work is posted to
     * uiHandler.
     */
    public void onThumbnailLoaded(HistoryAdapter.ItemViewHolder holder, String thumbHash) {
        uiHandler.post(() -> {
            // A recycled holder may show another entry by now: it keeps that entry's image.
            int position = holder.getAdapterPosition();
            // NO_POSITION means the holder is no longer attached to a row. The image is applied
            // only when the entry now at that position has a thumbCache equal to the delivered
            // name.
            if (position == RecyclerView.NO_POSITION || !thumbHash.equals(adapter.getItem(position).thumbCache))
                return;
            Bitmap cachedThumbBitmap = null;
            File thumbfile = ImageDownloader.getCachedFile(thumbHash, HistoryActivity.this.getCacheDir());
            if (thumbfile != null && thumbfile.exists()) {
                cachedThumbBitmap = BitmapFactory.decodeFile(thumbfile.getAbsolutePath());
            }
            // When the file is missing or does not decode, the row keeps whatever it already
            // shows.
            if (cachedThumbBitmap != null) {
                holder.thumbnail.setImageBitmap(cachedThumbBitmap);
            }
        });
    }

    /**
     * Two alternatives: group 1 takes digits after "/artworks/" in the path, group 2 takes the
     * value of an "illust_id" query parameter introduced by "?" or "&".
     */
    public static final Pattern WORK_ID = Pattern.compile("/artworks/(\\d+)|[?&]illust_id=(\\d+)");

    /**
     * Records a finished web page in the history and returns its record. The same page finishing
     * again (a reload, a title change) updates the given record instead of adding another one.
     * Only web pages are recorded; anything else returns the given record unchanged.
     */
    public static History recordVisit(History current, String title, String url) {
        // Non-web URLs, URLs AppConfig reports as internal, and a missing history box all leave
        // the record unchanged and store nothing.
        if (url == null || !url.startsWith("http") || AppConfig.isInternalPage(url) || AppConfig.historyBox == null) {
            return current;
        }
        // Reusing the record when the URL matches means a reload only refreshes its title, workId
        // and timestamp. A different URL starts a new History.
        History entry = current != null && url.equals(current.url) ? current : new History(url);
        // An empty or null title falls back to the URL, so every stored row has text to show.
        entry.title = title == null || title.isEmpty() ? url : title;
        entry.workId = workIdOf(url);
        entry.timestamp = System.currentTimeMillis();
        // Stored right away so the visit appears in the history even when the thumbnail lookup
        // below never completes.
        AppConfig.historyBox.put(entry);
        // An artwork's thumbnail, cached now for the list.
        if (!"-1".equals(entry.workId) && entry.thumbUrl == null) {
            findThumbnail(entry.workId, thumbUrl -> {
                entry.thumbUrl = thumbUrl;
                ImageDownloader.downloadThumbnail(entry, App.starter.getCacheDir(), name -> {
                    entry.thumbCache = name;
                    AppConfig.historyBox.put(entry);
                });
            });
        }
        // Callers pass this back as current on the next page finish, which is what lets a repeat
        // of the same URL update this record.
        return entry;
    }

    /** The id of the artwork whose page url is, else "-1". */
    public static String workIdOf(String url) {
        // find searches anywhere in the URL and takes the first match. Example: "/artworks/123"
        // gives "123" from group 1, "?illust_id=456" gives "456" from group 2, and no match gives
        // "-1".
        Matcher work = WORK_ID.matcher(url);
        return work.find() ? (work.group(1) != null ? work.group(1) : work.group(2)) : "-1";
    }

    /** Hands over an artwork's thumbnail URL: its first page, found in its details (null when that fails). */
    public static void findThumbnail(String workId, AppConfig.Callback<String> onFound) {
        // Takes the first element of the details' "original_urls" array and parses it. A null
        // details object or a missing array reaches parseImageUrl as null, and a null parse result
        // hands null to onFound.
        ImageDownloader.client.fetch(workId, new DetailsCallback(details -> {
            JSONArray pages = details == null ? null : details.optJSONArray("original_urls");
            ImageDownloader.ImageInfo image = ImageDownloader.parseImageUrl(pages == null ? null : pages.optString(0));
            onFound.onResult(image == null ? null : image.imageUrl);
        }));
    }

    /**
     * Stores a new bookmark of url; an artwork's gets its id and its thumbnail URL, as History's
     * entries do: thumbUrl when known (null: found in its details).
     */
    public static void addBookmark(Box<Bookmark> box, String title, String url, String thumbUrl) {
        // The bookmark is stored at once. Example: URL "/artworks/123" with a null thumbUrl gets
        // workId "123" and starts a lookup; when a URL is found, the second put updates the same
        // stored bookmark. A null result stores nothing further.
        Bookmark bookmark = new Bookmark(title, url);
        bookmark.workId = workIdOf(url);
        bookmark.thumbUrl = thumbUrl;
        box.put(bookmark);
        if (!"-1".equals(bookmark.workId) && thumbUrl == null)
            findThumbnail(bookmark.workId, found -> {
                bookmark.thumbUrl = found;
                if (found != null)
                    box.put(bookmark);
            });
    }

    /**
     * Entries with a null workId start no download. The binding code only calls this for entries
     * whose workId is not "-1", and the downloaded file name is routed to onThumbnailLoaded for
     * the same holder.
     */
    public static void loadThumbnail(HistoryActivity activity, History item, HistoryAdapter.ItemViewHolder holder) {
        if (item.workId != null) {
            ImageDownloader.downloadThumbnail(item, activity.getCacheDir(), (String cacheFile) -> {
                activity.onThumbnailLoaded(holder, cacheFile);
            });
        }
    }
}

/*
 * Inflates the bookmarks layout once and keeps its root, list and header views, so callers use
 * these fields instead of looking views up by id.
 */
package net.dornedor;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.dornedor.pixiver.R;

/** The views of the bookmarks screen (layout bookmarks). */
public final class BookmarksBinding {
    public final View root;
    public final RecyclerView list;
    public final TextView header;

    private BookmarksBinding(View root) {
        this.root = root;
        this.list = root.findViewById(R.id.list);
        this.header = root.findViewById(R.id.header);
    }

    public static BookmarksBinding inflate(LayoutInflater inflater) {
        // A null parent with attachToRoot false returns the layout's own root view, unattached;
        // the caller has to put it on screen.
        return new BookmarksBinding(inflater.inflate(R.layout.bookmarks, null, false));
    }
}

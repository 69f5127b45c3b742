package net.dornedor;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The views of layout activity_pe, whose root is the list itself.
 */
public final class PhotoListBinding {
    public final RecyclerView root;
    public final RecyclerView recyclerView;

    public PhotoListBinding(RecyclerView root, RecyclerView recyclerView) {
        this.root = root;
        this.recyclerView = recyclerView;
    }
}

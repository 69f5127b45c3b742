package net.dornedor.commons;

import com.daimajia.swipe.SwipeLayout;

import net.dornedor.StringUtils;

/**
 * Observes {@link SwipeLayout} state and ensures only one swipeable row is open at a time.
 *
 * <p>Closes any previously opened row and records the new one in {@link
 * BookmarkActivity#openSwipeLayout}.
 */
public final class SwipeStateListener implements SwipeLayout.SwipeListener {

    public final BookmarkActivity activity;

    public SwipeStateListener(BookmarkActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStartOpen(SwipeLayout layout) {}

    /**
     * Before recording this layout as the open row, closes any different row recorded
     * earlier.
     */
    @Override
    public void onOpen(SwipeLayout layout) {
        final SwipeLayout openLayout = activity.openSwipeLayout;
        if (openLayout != null && !StringUtils.areEqual(openLayout, layout)) {
            openLayout.close();
        }
        activity.openSwipeLayout = layout;
    }

    @Override
    public void onStartClose(SwipeLayout layout) {}

    /**
     * Clears the record only if it still points at this layout, so an event from an older row
     * cannot drop a newer one.
     */
    @Override
    public void onClose(SwipeLayout layout) {
        if (StringUtils.areEqual(activity.openSwipeLayout, layout)) {
            activity.openSwipeLayout = null;
        }
    }

    @Override
    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {}

    @Override
    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {}
}

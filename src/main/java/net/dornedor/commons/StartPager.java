/*
 * Pager start action: it wraps the URL and size arrays in a Models.PhotoSet, installs a
 * PhotoPagerAdapter, and moves to the start page when it is in range. It then registers a
 * PageChangeHandler that carries the hide-controls action and returns the pager view. It reads
 * owner.binding, so it must run after onCreate has set it.
 */
package net.dornedor.commons;

import java.util.ArrayList;

import net.dornedor.NullaryFunction;
import net.dornedor.LambdaBase;
import net.dornedor.VoidResult;
import net.dornedor.commons.view.PagerView;

public final class StartPager extends LambdaBase implements NullaryFunction<PagerView> {
    public final String[] previewUrls;
    public final String refUrl;
    public final PhotoViewPager owner;
    public final int startPos;
    public final int[] heights;
    public final String[] originalUrls;
    public final NullaryFunction<VoidResult> onDone;
    public final String workId;
    public final int[] widths;

    public StartPager(PhotoViewPager owner, String[] previewUrls, String[] originalUrls, int[] widths, int[] heights, String refUrl, String workId, int startPos, HideControls hideAction) {
        super(0);
        this.owner = owner;
        this.previewUrls = previewUrls;
        this.originalUrls = originalUrls;
        this.widths = widths;
        this.heights = heights;
        this.refUrl = refUrl;
        this.workId = workId;
        this.startPos = startPos;
        onDone = hideAction;
    }

    public PagerView invoke() {
        var binding = owner.binding;
        var viewPager = binding.pager;
        String[] originals = originalUrls;
        var loadData = new Models.PhotoSet(previewUrls, originals, widths, heights);
        viewPager.setAdapter(owner.new PhotoPagerAdapter(loadData, refUrl, workId));
        int i = startPos;
        // Example: with 5 previews, startPos 4 opens the fifth page and sets currentIndex to 4; 5
        // or -1 leave the pager's default item and currentIndex -1.
        if (i >= 0 && i < previewUrls.length) {
            // 设置启动页
            owner.currentIndex = i;
            viewPager.setCurrentItem(i);
        }

        binding = owner.binding;
        viewPager = binding.pager;
        var listener = new PageChangeHandler(onDone, owner);
        // The listener list is created on first use; each invoke appends another handler, so
        // running the action twice registers two.
        if (viewPager.pageChangeListeners == null) {
            viewPager.pageChangeListeners = new ArrayList<>();
        }
        viewPager.pageChangeListeners.add(listener);

        return viewPager;
    }
}

/*
 * Progress callback that only reports whether loading should go on: true while the slot is live,
 * false once destroyItem has marked it released; the byte counts are ignored.
 */
package net.dornedor.commons;

import net.dornedor.Callback2;
import net.dornedor.LambdaBase;

public final class ProgressCallback extends LambdaBase implements Callback2<Long, Long, Boolean> {
    public final PhotoViewPager.PhotoSlot slot;

    public ProgressCallback(PhotoViewPager.PhotoSlot slot) {
        super(2);
        this.slot = slot;
    }

    public Boolean invoke(Long read, Long max) {
        return !slot.released;
    }
}

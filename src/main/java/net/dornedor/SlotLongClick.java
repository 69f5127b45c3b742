/*
 * Builds and shows a dialog of buttons on each long press of a page slot, giving every button a
 * click handler bound to that slot and, for some, to the pager.
 */
package net.dornedor;

import android.view.View;

import net.dornedor.commons.ChooseModeClick;
import net.dornedor.commons.OriginalDownloadClick;
import net.dornedor.commons.PhotoViewPager;
import net.dornedor.commons.PreviewDownloadClick;
import net.dornedor.commons.ProcessClick;
import net.dornedor.commons.R;
import net.dornedor.commons.ReprocessClick;
import net.dornedor.commons.WorkDownloadClick;
import net.dornedor.commons.view.AppDialog;

/**
 * Long press on a page: its options. A page is processed once (Process); once that has ended it
 * can be processed again (Process again).
 */
public final class SlotLongClick implements View.OnLongClickListener {
    public final PhotoViewPager.PhotoSlot slot;
    public final PhotoViewPager pager;

    public SlotLongClick(PhotoViewPager.PhotoSlot slot, PhotoViewPager pager) {
        this.slot = slot;
        this.pager = pager;
    }

    @Override
    public boolean onLongClick(View v) {
        // The builder takes the pager as its context. Title and message are hidden, leaving only
        // the buttons.
        var builder = new AppDialog.Builder(pager);
        builder.dialog.showTitle = false;
        builder.dialog.showMessage = false;
        builder.addButton(R.string.save_page, new PreviewDownloadClick(slot));
        builder.addButton(R.string.save_original, new OriginalDownloadClick(slot));
        builder.addButton(R.string.save_work, new WorkDownloadClick(slot, pager));
        // NONE offers Process, while DONE or FAILED offer Process again. Any other state adds no
        // process button, so a page that is in progress can't be started again.
        switch (slot.downloadState) {
            case NONE -> builder.addButton(R.string.process_page, new ProcessClick(slot, pager));
            case DONE, FAILED -> builder.addButton(R.string.reprocess_page, new ReprocessClick(slot, pager));
        }
        builder.addButton(R.string.choose_mode, new ChooseModeClick(slot, pager));
        builder.dialog.show();
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}

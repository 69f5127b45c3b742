package net.dornedor;

import android.view.View;

import com.flyco.roundview.RoundTextView;

import net.dornedor.commons.PhotoViewPager;
import net.dornedor.commons.R;

/**
 * Long press on a text of the controls panel (either of the two): copies it.
 */
public final class FirstTextLongClick implements View.OnLongClickListener {
    public final PhotoViewPager pager;
    public final RoundTextView textView;

    public FirstTextLongClick(PhotoViewPager pager, RoundTextView textView) {
        this.pager = pager;
        this.textView = textView;
    }

    @Override
    public boolean onLongClick(View v) {
        var text = textView.getText();
        NetworkUtils.copyToClipboard(pager, text, text.toString());
        UiUtils.toast(pager, R.string.copied);
        return true;
    }
}

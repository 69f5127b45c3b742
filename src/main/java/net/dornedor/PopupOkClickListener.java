package net.dornedor;

import android.view.View;

import net.dornedor.commons.PremiumActivity;

//=============================================================================
/**
 * OK in a help bubble: closes it. The other arguments are those the bubble was shown with; closing
 * needs none of them.
 */
public final class PopupOkClickListener
implements View.OnClickListener {
//-----------------------------------------------------------------------------

	public final BubblePopup popup;

	//-------------------------------
	@Override public void onClick(
		View view
	) {
		popup.dismiss();
	}



	//-------------------------------
	public PopupOkClickListener(
		BubblePopup popup,
		PremiumActivity activity,
		String message,
		boolean withOkButton,
		View anchorView,
		BubblePopup.Direction direction
	) {
		this.popup = popup;
	}

}

/*
 * Routes three clicks on the screen's top area to PremiumActivity, using an action code fixed at
 * construction. Code 0 closes the screen, 1 shows a help popup to the left of the clicked view,
 * and 2 passes the "ums" setting to openLinkOrFinish. As in ActionClickListener, the target must
 * be a PremiumActivity for the casts to succeed.
 */
package net.dornedor.commons;

import android.view.View;

import net.dornedor.AppConfig;
import net.dornedor.BubblePopup;

//=============================================================================
public final class ToolbarClickListener
implements View.OnClickListener {
//-----------------------------------------------------------------------------

	public final int action;
	public final Object target;

	//-------------------------------
	@Override final public void onClick(
		View view
	) {
		//-------------------------------

		switch(action) {
		//-------------------------------
		case 0:
			((PremiumActivity) this.target).finish();
			// onCreate sets code 0 on the toolbar's navigation icon, so finishing the activity
			// acts as the up button.
			break;
		//-------------------------------
		case 1:
			// Action 1 shows a popup with no OK button, since withOkButton is false.
			if(true)
				PremiumActivity.showPopup((PremiumActivity) target, ((PremiumActivity) target).getString(R.string.premium_what_is_help), view, BubblePopup.Direction.LEFT, false);
			break;
		//-------------------------------
		case 2:
			if(true) {
				// openLinkOrFinish finishes the activity in both branches, either returning a
				// result to MainActivity or starting it with this value as the link.
				PremiumActivity.openLinkOrFinish((PremiumActivity) target, AppConfig.getString("ums"));
			} break;
		//-------------------------------
		default:
			// An unknown code throws a NullPointerException, because throwing null does so.
			throw null;
		}

	}



	//-------------------------------
	public ToolbarClickListener(
		int action,
		Object target
	) {
		//-------------------------------

		this.action = action;
		this.target = target;

	}

}

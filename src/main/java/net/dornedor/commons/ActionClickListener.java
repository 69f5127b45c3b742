/*
 * Routes clicks on the membership screen's account button and hint text to PremiumActivity, using
 * a numeric action code fixed at construction. Code 0 opens LoginActivity and closes the screen, 1
 * logs out, and 2 and 3 show help popups to the right of the clicked view. The target is held as
 * Object, but every case casts it to PremiumActivity, so any other target fails with a
 * ClassCastException on click.
 */
package net.dornedor.commons;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import net.dornedor.BubblePopup;

//=============================================================================
public final class ActionClickListener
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
			// Login starts LoginActivity from the activity and then finishes the activity, so this
			// instance does not stay on the back stack behind the login screen.
			if(true) {
				final Activity target = (PremiumActivity) this.target;
				final Intent intent = new Intent();
				intent.setClass((PremiumActivity) this.target, LoginActivity.class);
				target.startActivity(intent);
				((PremiumActivity) this.target).finish();
			} break;
		//-------------------------------
		case 1:
			if(true) {
				// Logout goes through PremiumActivity.logout, which sends nothing while a loading
				// dialog is already showing.
				PremiumActivity.logout((PremiumActivity) this.target);
			} break;
		//-------------------------------
		case 2:
			// Action 2 explains how to restore a membership and action 3 explains how to buy one;
			// both popups point right and have an OK button.
			if(true)
				PremiumActivity.showPopup((PremiumActivity) target, ((PremiumActivity) target).getString(R.string.premium_restore_help), view, BubblePopup.Direction.RIGHT, true);
			break;
		//-------------------------------
		case 3:
			if(true)
				PremiumActivity.showPopup((PremiumActivity) target, ((PremiumActivity) target).getString(R.string.premium_buy_help), view, BubblePopup.Direction.RIGHT, true);
			break;
		//-------------------------------
		default:
			// Any other action code throws a NullPointerException, because throwing null does so.
			throw null;
		}

	}



	//-------------------------------
	public ActionClickListener(
		int action,
		Object target
	) {
		//-------------------------------

		this.action = action;
		this.target = target;

	}

}

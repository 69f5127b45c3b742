/*
 * When the dialog's positive button calls invoke, this starts the membership restore on the stored
 * activity. The dialog and view arguments are ignored.
 */
package net.dornedor;

import android.view.View;

import net.dornedor.commons.PremiumActivity;

//=============================================================================
/**
 * Positive button of the "restore on this device?" dialog.
 */
public final class PremiumDialogAction
extends LambdaBase
implements Callback2<MessageDialog, View, VoidResult> {
//-----------------------------------------------------------------------------

	public final PremiumActivity activity;

	//-------------------------------
	@Override public VoidResult invoke(
		MessageDialog dialog,
		View view
	) {
		// This is the same call that PremiumOptionListener makes for option 0, so both routes
		// start the restore the same way.
		PremiumActivity.accessStartRestore(activity);
		return VoidResult.INSTANCE;
	}



	//-------------------------------
	public PremiumDialogAction(
		PremiumActivity activity
	) {
		//-------------------------------

		super(2);
		this.activity = activity;

	}

}

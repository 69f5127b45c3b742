package net.dornedor;

import android.view.View;

import net.dornedor.commons.PremiumActivity;

//=============================================================================
/**
 * Buttons of the premium options dialog: 1 opens the purchase page, 0 (offered when config "sumo"
 * is "1") restores a membership bought elsewhere onto this device.
 */
public final class PremiumOptionListener
extends LambdaBase
implements Callback2<MessageDialog, View, VoidResult> {
//-----------------------------------------------------------------------------

	public final int option;
	public final PremiumActivity activity;

	//-------------------------------
	@Override public VoidResult invoke(
		MessageDialog dialog,
		View view
	) {
		//-------------------------------

		if(option == 0)
			PremiumActivity.accessStartRestore(activity);
		else PremiumActivity.openLinkOrFinish(activity, AppConfig.getString("ums"));
		return VoidResult.INSTANCE;

	}



	//-------------------------------
	public PremiumOptionListener(
		int option,
		PremiumActivity activity
	) {
		//-------------------------------

		super(2);
		this.option = option;
		this.activity = activity;

	}

}

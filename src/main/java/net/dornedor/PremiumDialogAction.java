package net.dornedor;

import net.dornedor.commons.PremiumActivity;

//=============================================================================
/**
 * Positive button of the "restore on this device?" dialog.
 */
public final class PremiumDialogAction
extends LambdaBase
implements NullaryFunction {
//-----------------------------------------------------------------------------

	public final PremiumActivity activity;

	//-------------------------------
	@Override public Object invoke() {
		PremiumActivity.accessStartRestore(activity);
		return NoResult.INSTANCE;
	}



	//-------------------------------
	public PremiumDialogAction(
		PremiumActivity activity
	) {
		//-------------------------------

		super(0);
		this.activity = activity;

	}

}

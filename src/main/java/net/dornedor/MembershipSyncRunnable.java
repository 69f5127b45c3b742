package net.dornedor;

import net.dornedor.commons.PremiumActivity;

//=============================================================================
/**
 * Result of a membership sync, on the activity's thread: on success the refresh goes on with the
 * callback; a failure (null) ends the pull-to-refresh with the default failure toast.
 */
public final class MembershipSyncRunnable
implements Runnable {
//-----------------------------------------------------------------------------

	public final PremiumActivity activity;
	public final NullaryFunction callback;
	public final Boolean result;

	//-------------------------------
	@Override public void run() {
		//-------------------------------

		if(result == null)
			PremiumActivity.showResultOrDefault(activity, true, null, 3);
		else callback.invoke();

	}



	//-------------------------------
	public MembershipSyncRunnable(
		PremiumActivity activity,
		NullaryFunction callback,
		Boolean result
	) {
		//-------------------------------

		this.activity = activity;
		this.callback = callback;
		this.result = result;

	}

}

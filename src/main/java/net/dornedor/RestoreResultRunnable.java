package net.dornedor;

import net.dornedor.commons.AuxDataCallback;
import net.dornedor.commons.PremiumActivity;

import org.json.JSONObject;

//=============================================================================
/**
 * Reply to "restore on this device" ("um" a=b), on the activity's thread: on success the screen
 * refreshes as a pull does (membership sync, then cards); otherwise the server's message, or the
 * default one, is shown.
 */
public final class RestoreResultRunnable
implements Runnable {
//-----------------------------------------------------------------------------

	public final AuxDataCallback callback;
	public final JSONObject response;

	//-------------------------------
	@Override public void run() {
		//-------------------------------

		final PremiumActivity activity = callback.activity;

		if((response != null) && (response.optInt("r", -1) == 0)) {
			PremiumActivity.accessHideLoadingDialog(activity);
			PremiumActivity.accessLoadItems(activity);
		} else PremiumActivity.accessShowResultMessage(
			activity, false,
			(response != null) ? response.optString("m", null) : null
		);

	}



	//-------------------------------
	public RestoreResultRunnable(
		AuxDataCallback callback,
		JSONObject response
	) {
		//-------------------------------

		this.callback = callback;
		this.response = response;

	}

}

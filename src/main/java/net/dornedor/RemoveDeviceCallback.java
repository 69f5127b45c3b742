package net.dornedor;

import net.dornedor.commons.PremiumActivity;

import org.json.JSONObject;

//=============================================================================
/**
 * Reply to "remove a device" ("um" a=k): on success the device and points cards are fetched again;
 * otherwise the server's message, or the default one, is shown.
 */
public final class RemoveDeviceCallback
implements AppConfig.Callback {
//-----------------------------------------------------------------------------

	public final PremiumActivity activity;

	//-------------------------------
	@Override public void onResult(
		Object response
	) {
		//-------------------------------

		final JSONObject responseObj = (JSONObject) response;
		activity.handler.post(new Runnable() {
			@Override public void run() {

				if((responseObj != null) && (responseObj.optInt("r", -1) == 0)) {
					PremiumActivity.accessHideLoadingDialog(activity);
					activity.requestAuxData();
				} else PremiumActivity.accessShowResultMessage(
					activity, false,
					(responseObj != null) ? responseObj.optString("m", null) : null
				);

			}
		});

	}



	//-------------------------------
	public RemoveDeviceCallback(
		PremiumActivity activity
	) {
		this.activity = activity;
	}

}

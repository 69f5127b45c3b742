package net.dornedor;

import net.dornedor.commons.PremiumActivity;

import org.json.JSONObject;

//=============================================================================
/**
 * Reply to "log out" ("um" a=x): on success the screen refreshes as a pull does, so the membership
 * block turns back to "not logged in"; otherwise the server's message, or the default one, is
 * shown.
 */
public final class LogoutCallback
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
					PremiumActivity.accessLoadItems(activity);
				} else PremiumActivity.accessShowResultMessage(
					activity, false,
					(responseObj != null) ? responseObj.optString("m", null) : null
				);

			}
		});

	}



	//-------------------------------
	public LogoutCallback(
		PremiumActivity activity
	) {
		this.activity = activity;
	}

}

/*
 * Receives the reply to PremiumActivity's restore request and passes it, cast to JSONObject, to a
 * RestoreResultRunnable posted on the activity's handler, so the reply is handled on the handler's
 * thread rather than the calling thread.
 */
package net.dornedor.commons;

import net.dornedor.AppConfig;
import net.dornedor.RestoreResultRunnable;

import org.json.JSONObject;

//=============================================================================
public final class AuxDataCallback<T>
implements AppConfig.Callback {
//-----------------------------------------------------------------------------

	public final PremiumActivity activity;

	//-------------------------------
	@Override public void onResult(
		Object response
	) {
		//-------------------------------

		final JSONObject responseObj
			= (JSONObject) response;
		// The runnable gets this callback, which holds the activity, plus the reply; a null reply
		// passes through the cast and arrives as null.
		activity.handler.post(
			new RestoreResultRunnable(this, responseObj)
		);

	}



	//-------------------------------
	public AuxDataCallback(
		PremiumActivity _this
	) {
		//-------------------------------

		this.activity = _this;

	}

}

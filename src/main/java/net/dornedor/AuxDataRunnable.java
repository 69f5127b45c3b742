package net.dornedor;

import java.util.ArrayList;
import java.util.List;

import net.dornedor.commons.PremiumActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//=============================================================================
/**
 * The device list ("um" a=o), on the activity's thread: fills the devices card and shows it, then
 * tells the callback true. A failed reply tells false, no reply at all null.
 */
public final class AuxDataRunnable
implements Runnable {
//-----------------------------------------------------------------------------

	public final PremiumActivity activity;
	public final UnaryFunction callback;
	public final JSONObject response;

	//-------------------------------
	@Override public void run() {
		//-------------------------------

		if(response == null) {
			callback.invoke(null);
			return;
		}

		try {

			if(response.getInt("r") != 0) {
				callback.invoke(false);
				return;
			}

			// Each device is {"n": name, "i": id}; "m" is the line under the list, "h" its help.
			final JSONArray devicesJson = response.getJSONArray("d");
			final List<PremiumActivity.DeviceItem> devices = new ArrayList<PremiumActivity.DeviceItem>();
			for(int index = 0; index < devicesJson.length(); ++index) {
				final JSONObject deviceJson = devicesJson.getJSONObject(index);
				devices.add(new PremiumActivity.DeviceItem(deviceJson.getString("n"), deviceJson.getInt("i")));
			}

			// A refresh rebuilds the card instead of adding to it.
			activity.devicesContainer.removeAllViews();
			PremiumActivity.addDeviceSection(
				activity, devices, activity.devicesContainer,
				response.optString("m"), response.optString("h")
			);
			PremiumActivity.setCardVisible(activity, activity.devicesIndex, true);
			callback.invoke(true);

		} catch(JSONException ex) {
			callback.invoke(false);
		}

	}



	//-------------------------------
	public AuxDataRunnable(
		PremiumActivity activity,
		UnaryFunction callback,
		JSONObject response
	) {
		//-------------------------------

		this.activity = activity;
		this.callback = callback;
		this.response = response;

	}

}

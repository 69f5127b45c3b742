package net.dornedor;

import java.util.ArrayList;
import java.util.List;

import net.dornedor.commons.PremiumActivity;
import net.dornedor.pixiver.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//=============================================================================
/**
 * Reply to the points and orders request ("pm" i=x): fills the points card and shows it, then
 * reports the round's result (true, false for a failed reply, null for no reply).
 */
public final class PointsCallback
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
				PremiumActivity.accessOnAuxDataReturned(activity, showOrders(responseObj));
			}
		});

	}



	//-------------------------------
	public final Boolean showOrders(
		JSONObject response
	) {
		//-------------------------------

		if(response == null)
			return null;

		try {

			if(response.getInt("r") != 0)
				return false;

			// Each order is {"transId", "descChange", "descTrans"}.
			final JSONArray ordersJson = response.getJSONArray("d");
			final List<PremiumActivity.OrderItem> orders = new ArrayList<PremiumActivity.OrderItem>();
			for(int index = 0; index < ordersJson.length(); ++index) {
				final JSONObject orderJson = ordersJson.getJSONObject(index);
				orders.add(new PremiumActivity.OrderItem(
					orderJson.getString("transId"),
					orderJson.getString("descChange"),
					orderJson.getString("descTrans"),
					R.drawable.premium_order
				));
			}

			// A refresh rebuilds the card instead of adding to it.
			activity.pointsContainer.removeAllViews();
			activity.addOrderItems(orders, activity.pointsContainer);
			PremiumActivity.setCardVisible(activity, activity.pointsIndex, true);
			return true;

		} catch(JSONException ex) {
			return false;
		}

	}



	//-------------------------------
	public PointsCallback(
		PremiumActivity activity
	) {
		this.activity = activity;
	}

}

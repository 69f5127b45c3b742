package net.dornedor;

import android.view.View;

import net.dornedor.commons.PremiumActivity;

//=============================================================================
/**
 * Info button under the device list: a help bubble with the server's explanation ("h"), or with
 * the line itself when there is none.
 */
public final class DeviceInfoClickListener
implements View.OnClickListener {
//-----------------------------------------------------------------------------

	public final PremiumActivity activity;
	public final String infoMessage;
	public final String infoDetail;

	//-------------------------------
	@Override public void onClick(
		View view
	) {
		//-------------------------------

		final String text = ((infoDetail == null) || infoDetail.isEmpty()) ? infoMessage : infoDetail;
		PremiumActivity.showPopup(activity, text, view, BubblePopup.Direction.TOP, true);

	}



	//-------------------------------
	public DeviceInfoClickListener(
		PremiumActivity activity,
		String infoMessage,
		String infoDetail
	) {
		//-------------------------------

		this.activity = activity;
		this.infoMessage = infoMessage;
		this.infoDetail = infoDetail;

	}

}

/*
 * Click handler for a device row's remove button: it keeps the activity and the device id and asks
 * PremiumActivity.removeDevice to remove that device.
 */
package net.dornedor.commons;

import android.view.View;

//=============================================================================
public final class DeviceClickListener
implements View.OnClickListener {
//-----------------------------------------------------------------------------

	public final PremiumActivity activity;
	public final int deviceId;

	//-------------------------------
	@Override final public void onClick(
		View view
	) {
		// removeDevice starts nothing while another loading dialog is up, so repeated taps send at
		// most one request until that dialog is hidden.
		PremiumActivity.removeDevice(activity, deviceId);
	}



	//-------------------------------
	public DeviceClickListener(
		int deviceId,
		PremiumActivity _this,
		PremiumActivity.DeviceItem item
	) {
		//-------------------------------

		this.activity = _this;
		this.deviceId = deviceId;

	}

}

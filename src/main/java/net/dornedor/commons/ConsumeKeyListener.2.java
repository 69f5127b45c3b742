package net.dornedor.commons;

import android.content.DialogInterface;
import android.view.KeyEvent;

//=============================================================================
public final class ConsumeKeyListener
implements DialogInterface.OnKeyListener {
//-----------------------------------------------------------------------------

	//-------------------------------
	@Override final public boolean onKey(
		DialogInterface dialogI,
		int keyCode,
		KeyEvent event
	) {
		//-------------------------------

		return true;

	}



	//-------------------------------
	public ConsumeKeyListener() {
		//-------------------------------
	}

	/**
	 * One shared stateless instance. onKey returns true for every key, so a dialog using it never
	 * acts on back or any other key.
	 */
	public static final ConsumeKeyListener INSTANCE;

	static {
		INSTANCE = new ConsumeKeyListener();
	}

}

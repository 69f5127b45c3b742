package net.dornedor;

import android.content.res.Resources;

public final class ScreenUnits {

	/**
	 * Density-independent pixels to screen pixels, at the screen's density.
	 */
	public static int toPx(float dp) {
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}

}

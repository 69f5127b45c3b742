/*
 * Carries a section list together with its PremiumActivity, so that building the section views can
 * run later as a Runnable.
 */
package net.dornedor;

import net.dornedor.commons.PremiumActivity;

import org.json.JSONArray;

//=============================================================================
/**
 * Builds the premium screen's cards from the server's section list, on the activity's thread.
 */
public final class SectionsRunnable
implements Runnable {
//-----------------------------------------------------------------------------

	public final JSONArray sectionsJson;
	public final PremiumActivity activity;

	//-------------------------------
	@Override public void run() {
		// Passes both fields to PremiumActivity.accessBuildSectionViews, which does all the work.
		PremiumActivity.accessBuildSectionViews(activity, sectionsJson);
	}



	//-------------------------------
	public SectionsRunnable(
		JSONArray sectionsJson,
		PremiumActivity activity
	) {
		//-------------------------------

		this.sectionsJson = sectionsJson;
		this.activity = activity;

	}

}

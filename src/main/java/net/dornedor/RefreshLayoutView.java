package net.dornedor;

/**
 * A pull-to-refresh layout, as its listener sees it.
 */
public interface RefreshLayoutView {

	/**
	 * Ends the running refresh at once (success) or after a short delay.
	 */
	boolean finishRefresh(boolean success);

	/**
	 * Ends the running refresh after delayed milliseconds.
	 */
	boolean finishRefresh(int delayed, boolean success, Boolean noMoreData);

}

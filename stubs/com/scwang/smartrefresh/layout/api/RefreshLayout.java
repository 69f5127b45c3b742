// Part of the SmartRefreshLayout stand-in (see SmartRefreshLayout): the layout, as its listeners
// see it.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {

	/**
	 * Ends the running refresh at once (success) or after a short delay.
	 */
	boolean finishRefresh(boolean success);

	/**
	 * Ends the running refresh after delayed milliseconds.
	 */
	boolean finishRefresh(int delayed, boolean success, Boolean noMoreData);

}

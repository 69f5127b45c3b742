// Part of the SmartRefreshLayout stand-in (see SmartRefreshLayout): told when a refresh starts and
// whenever the header moves.
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshHeader;

public interface OnMultiPurposeListener extends OnRefreshListener {

	/**
	 * percent is offset over headerHeight: 1 at the refresh threshold, above 1 on overdrag.
	 */
	void onHeaderMoving(
		RefreshHeader header,
		boolean isDragging,
		float percent,
		int offset,
		int headerHeight,
		int maxDragHeight
	);

}

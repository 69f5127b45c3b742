package net.dornedor;

/**
 * Told by the pull-to-refresh layout when a refresh starts and whenever its header moves.
 */
public interface RefreshListener {

	void onRefresh(RefreshLayoutView refreshLayout);

	/**
	 * percent is offset over headerHeight: 1 at the refresh threshold, above 1 on overdrag.
	 */
	void onHeaderMoving(
		RefreshHeaderView header,
		boolean isDragging,
		float percent,
		int offset,
		int headerHeight,
		int maxDragHeight
	);

}

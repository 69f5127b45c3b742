// Part of the SmartRefreshLayout stand-in (see SmartRefreshLayout): the header the layout shows
// above its content while pulled or refreshing.
package com.scwang.smartrefresh.layout.api;

public interface RefreshHeader {
}

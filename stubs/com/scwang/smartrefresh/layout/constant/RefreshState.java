// Part of the SmartRefreshLayout stand-in (see SmartRefreshLayout): the layout's states (Loading is
// the footer's load-more, which nothing here starts).
package com.scwang.smartrefresh.layout.constant;

public enum RefreshState {
    None,
    Refreshing,
    Loading
}

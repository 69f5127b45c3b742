// Stand-in for the pull-to-refresh library (see RefreshLayout): its states.
package net.dornedor;

public enum RefreshState {
    None,
    Loading
}

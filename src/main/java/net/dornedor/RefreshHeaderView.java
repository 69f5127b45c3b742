package net.dornedor;

/**
 * The header a pull-to-refresh layout shows above its content while pulled or refreshing.
 */
public interface RefreshHeaderView {
}

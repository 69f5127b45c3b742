package net.dornedor;

import androidx.appcompat.app.ActionBar;

/**
 * The screen's action bar as BaseActivity.getAppBar hands it out.
 */
public final class AppBar {
    public final ActionBar actionBar;

    public AppBar(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    // shows the Up arrow in the toolbar
    public void setHomeEnabled(boolean enabled) {
        actionBar.setDisplayHomeAsUpEnabled(enabled);
    }
}

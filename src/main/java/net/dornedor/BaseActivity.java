package net.dornedor;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Base of the app's screens: an AppCompatActivity with short names for the toolbar set-up.
 */
public class BaseActivity extends AppCompatActivity {

    public void setToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    // null while no toolbar has been set
    public AppBar getAppBar() {
        ActionBar actionBar = getSupportActionBar();
        return actionBar == null ? null : new AppBar(actionBar);
    }
}

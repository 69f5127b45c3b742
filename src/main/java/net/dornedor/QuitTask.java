/*
 * Runs the main activity's exitApp with the argument 2000 when the quit menu item is chosen.
 */
package net.dornedor;

import net.dornedor.commons.MainActivity;

// Menu "quit": leaves the app.
public class QuitTask implements Runnable {
    private final MainActivity activity;

    public QuitTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.exitApp(2000);
    }
}

/*
 * Replaces the ObjectBox folder under the files folder with a plain file, so the store cannot
 * open. App.onCreate must then record startupError, leave AppConfig.boxStore null, leave started
 * false and remove the file. A later App.starter.start must open the store and give AppDatabase
 * and AppState the same Download box.
 */
package net.dornedor.commons;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import net.dornedor.AppConfig;
import net.dornedor.commons.ObjectBox.Download;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startupSetsStartupErrorWhenTheStoreCannotOpenAndTheNextStartRecovers() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        File directory = new File(app.getFilesDir(), "objectbox");
        assertTrue(directory.delete());
        assertTrue(directory.createNewFile());

        app.onCreate();
        assertNotNull(App.startupError);
        assertNull(AppConfig.boxStore);
        assertFalse(App.started.get());
        // Removing the blocking file is what lets the next start create the folder again.
        assertFalse(directory.exists());

        App.starter.start(app);
        assertNull(App.startupError);
        assertTrue(App.started.get());
        assertSame(AppConfig.boxStore.boxFor(Download.class), AppDatabase.downloadBox);
        assertSame(AppDatabase.downloadBox, AppState.downloadBox);
    }
}

package net.dornedor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

import net.dornedor.stub.PictureSite;

import org.robolectric.RuntimeEnvironment;

/** The picture-site stand-in and the app's proxy to it, for the download tests. */
public final class DownloadSite {
    public final PictureSite site;

    public DownloadSite() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppConfig.userAgent = "Mozilla/5.0 (Linux; Android 15)";
        site = PictureSite.install();
        site.addArtwork("100", "Sea", 2);
        ImageLoader.startProxy(SSLContext.getDefault(), () -> false, (home, headerLines, body, out) -> false,
                (host, url) -> false, context.getPackageName(), context.getCacheDir());
    }

    public void stop() {
        ImageLoader.instance.close();
        site.stop();
    }

    /** Runs the main thread's tasks until done holds (at most 20 s). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * FileProvider keeps the folders it found for an authority for the life of the process; each
     * test has folders of its own, so a test that opens a file makes it look them up again.
     */
    public static void forgetFileProviderFolders() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}

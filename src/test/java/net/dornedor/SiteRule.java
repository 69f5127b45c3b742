package net.dornedor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import net.dornedor.commons.App;
import net.dornedor.stub.PictureSite;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/** The picture site's stand-in and the local proxy, for one test: artwork "100" has two pages. */
public class SiteRule extends ExternalResource {
    public PictureSite site;

    @Override
    protected void before() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppConfig.userAgent = "Mozilla/5.0 (Linux; Android 15)";
        site = PictureSite.install();
        site.addArtwork("100", "Sea", 2);
        // App started the proxy for this process, maybe in an earlier test with another cache folder.
        ImageLoader.instance.close();
        ImageLoader.startProxy(App.proxyContext(context), () -> false, (home, headerLines, body, out) -> false,
                (host, url) -> false, context.getPackageName(), context.getCacheDir());
    }

    @Override
    protected void after() {
        ImageLoader.instance.close();
        site.stop();
    }

    /** Runs the main looper until done holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }
}

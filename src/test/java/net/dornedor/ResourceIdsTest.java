/*
 * Pins resource ids from the app and the commons module to fixed integer literals, so any
 * renumbering fails here. String ids are checked by content through the application context.
 */
package net.dornedor;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import net.dornedor.pixiver.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourceIdsTest {
    @Test
    public void numericIdsInTheCodeKeepTheirValues() {
        assertEquals(2131230959, R.id.popup_forward);
        assertEquals(2131231172, net.dornedor.commons.R.id.photo_pager);
        assertEquals(2131427363, R.layout.activity_premium);
        assertEquals(2131755019, net.dornedor.commons.R.style.App_Theme_Dark_NoActionBar);
        Context context = RuntimeEnvironment.getApplication();
        // Compares the text found through the R constant with the text found through the literal,
        // so the literal must still name the same string.
        assertEquals(context.getString(R.string.app_name), context.getString(2131689525));
        assertEquals(context.getString(R.string.network_error), context.getString(2131689817));
    }
}

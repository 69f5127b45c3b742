/*
 * Checks that ImageDownloader.parseImageUrl turns a resized thumbnail URL into its artwork page
 * URL and the image URL that PictureSite.imageUrl gives for the same work and page, and that it
 * returns null for a profile image or a page URL.
 */
package net.dornedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import net.dornedor.stub.PictureSite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderTest {
    @Test
    public void parseImageUrlTakesArtworkImagesOnly() {
        ImageDownloader.ImageInfo info = ImageDownloader.parseImageUrl(
                "https://i.pximg.net/c/250x250_80_a2/img-master/img/" + PictureSite.DATE + "/100_p1_square1200.jpg");
        // The work id 100 and page 1 are taken from the file name "100_p1_square1200.jpg".
        assertEquals("https://www.pixiv.net/artworks/100", info.pageUrl);
        assertEquals(PictureSite.imageUrl("100", 1), info.imageUrl);
        assertNull(ImageDownloader.parseImageUrl("https://i.pximg.net/user-profile/img/2020/05/04/12/00/00/100_170.png"));
        assertNull(ImageDownloader.parseImageUrl("https://www.pixiv.net/artworks/100"));
    }
}

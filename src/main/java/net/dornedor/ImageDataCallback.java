package net.dornedor;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLConnection;

/** Gets an image (the key is its URL); the callback gets it as a data URI, and nothing when it fails. */
public final class ImageDataCallback extends ImageDownloader.FetchCallback {
    private final AppConfig.Callback<String> callback;

    public ImageDataCallback(AppConfig.Callback<String> callback) {
        this.callback = callback;
    }

    @Override
    String url(String imageUrl) {
        return imageUrl;
    }

    @Override
    void onBody(byte[] body) {
        if (body == null)
            return;
        String type;
        try {
            type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(body));
        } catch (IOException e) {
            type = null;
        }
        callback.onResult("data:" + (type == null ? "image/*" : type) + ";base64," + Base64.encodeToString(body, Base64.NO_WRAP));
    }
}

package net.dornedor;

import org.json.JSONObject;

/** Asks the site for an artwork's details (the key is its id); the callback gets them, or null. */
public final class DetailsCallback extends ImageDownloader.FetchCallback {
    private final AppConfig.Callback<JSONObject> callback;

    public DetailsCallback(AppConfig.Callback<JSONObject> callback) {
        this.callback = callback;
    }

    @Override
    String url(String id) {
        return ImageDownloader.detailsUrl(id);
    }

    @Override
    void onBody(byte[] body) {
        callback.onResult(ImageDownloader.details(body));
    }
}

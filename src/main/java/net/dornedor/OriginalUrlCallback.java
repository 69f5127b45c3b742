package net.dornedor;

import org.json.JSONArray;
import org.json.JSONObject;

/** Finds the original of an image's page in its artwork's details; the callback gets its URL, or null. */
public final class OriginalUrlCallback extends ImageDownloader.FetchCallback {
    private final AppConfig.Callback<String> callback;
    private final ImageDownloader.ImageInfo info;

    public OriginalUrlCallback(AppConfig.Callback<String> callback, ImageDownloader.ImageInfo info) {
        this.callback = callback;
        this.info = info;
    }

    @Override
    String url(String imageUrl) {
        return ImageDownloader.detailsUrl(info.id);
    }

    @Override
    void onBody(byte[] body) {
        JSONObject details = ImageDownloader.details(body);
        JSONArray originals = details == null ? null : details.optJSONArray("original_urls");
        callback.onResult(originals == null ? null : originals.optString(info.page, null));
    }
}

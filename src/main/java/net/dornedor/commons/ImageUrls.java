package net.dornedor.commons;

import net.dornedor.RegexPattern;

public final class ImageUrls {
    private ImageUrls() {
    }

    /**
     * A picture's size written in its URL as a path segment, e.g. ".../c/600x1200/img-master/...":
     * groups w and h.
     */
    public static final RegexPattern SIZE_PATTERN = new RegexPattern(".*/(?<w>[0-9]+)x(?<h>[0-9]+)([/_].*)?");
}

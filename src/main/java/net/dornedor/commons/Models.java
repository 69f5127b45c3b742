package net.dornedor.commons;

/**
 * The data of the photo screens.
 */
public final class Models {
    private Models() {
    }

    /**
     * The pages of one work: preview and original URL, width and height of each, by page index.
     */
    public static final class PhotoSet {
        public final String[] previewUrls;
        public final String[] originalUrls;
        public final int[] widths;
        public final int[] heights;

        public PhotoSet(String[] previewUrls, String[] originalUrls, int[] widths, int[] heights) {
            this.previewUrls = previewUrls;
            this.originalUrls = originalUrls;
            this.widths = widths;
            this.heights = heights;
        }
    }

    /**
     * The views of one pager page (layout pager_item).
     */
    public static final class SlotBinding {
    }
}

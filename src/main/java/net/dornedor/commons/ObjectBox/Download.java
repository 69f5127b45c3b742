/*
 * Holds one download record stored by ObjectBox, with int codes for its follow-up action, status
 * and content type defined as the constants below.
 */
package net.dornedor.commons.ObjectBox;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

@Entity
public class Download {
    @Id
    public long id = 0;
    public String title;
    public String url;
    public String refUrl;
    public String workId;
    public int picId;
    public String filePath;
    public int action = ACTION_NONE;
    /**
     * Set when the object is constructed, in milliseconds since the epoch.
     */
    public long timestamp = System.currentTimeMillis();
    public int status = IN_PROGRESS;
    public int type = TYPE_UNKNOWN;
    public String cookieInfo;
    public long totalSize = 0;
    public long finishedSize = 0;
    public long[] tags;
    public static final int ACTION_NONE = 0;
    public static final int ACTION_SAVE_UGOIRA = 1;
    public static final int ACTION_SET_AS_WALLPAPER = 2;

    public static final int FAILED = 0;
    public static final int IN_PROGRESS = 1;
    public static final int DONE = 2;

    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_ORIGINAL = 1;
    public static final int TYPE_PREVIEW = 2;
}

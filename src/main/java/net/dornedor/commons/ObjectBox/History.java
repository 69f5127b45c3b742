/*
 * ObjectBox entity for one history record, with title, url, work id, thumbnail url, thumbnail
 * cache and a long timestamp, keyed by id.
 */
package net.dornedor.commons.ObjectBox;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

@Entity
public class History {
    @Id
    public long id;
    public String title;
    public String url;
    public String workId;
    public String thumbUrl;
    public String thumbCache;
    public long timestamp;

    public History() {}
    public History(String url) {
        this.url = url;
    }
}

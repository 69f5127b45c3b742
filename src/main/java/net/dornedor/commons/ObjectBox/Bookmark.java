package net.dornedor.commons.ObjectBox;

import java.util.Date;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

/**
 * A saved page. Store entity; each put writes the assigned id back into id.
 */
@Entity
public class Bookmark {
    @Id
    public long id;
    public String title;
    public String url;
    public Date date;
    /** The artwork's id, "-1" or null for other pages; with thumbUrl it gives the thumbnail. */
    public String workId;
    public String thumbUrl;
    public boolean favorite;

    public Bookmark() {}
    public Bookmark(String title, String url) {
        this.title = title;
        this.url = url;
        this.date = new Date();
    }
}

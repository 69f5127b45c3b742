package net.dornedor.commons.ObjectBox;

import io.objectbox.annotation.Entity;

/**
 * A logged operation. Store entity; each put writes the assigned id back into id.
 */
@Entity
public class OpLog {
    public long id;
    public long timestamp;
    public String type;
    public String data;
    public String key;
    public boolean skip;
}

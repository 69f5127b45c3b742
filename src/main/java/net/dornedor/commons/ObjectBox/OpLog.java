package net.dornedor.commons.ObjectBox;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

/**
 * A logged operation. Store entity; each put writes the assigned id back into id.
 */
@Entity
public class OpLog {
    @Id
    public long id;
    public long timestamp;
    public String type;
    public String data;
    public String key;
    public boolean skip;
}

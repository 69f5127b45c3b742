package net.dornedor.commons.ObjectBox;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

/**
 * A stored key and value. Store entity; each put writes the assigned id back into id.
 */
@Entity
public class Resource {
    @Id
    public long id;
    public String key;
    public String value;
}

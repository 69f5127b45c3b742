package net.dornedor.commons.ObjectBox;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

/**
 * A tag name with its translation. Store entity; each put writes the assigned id back into id.
 */
@Entity
public class Tag {
    @Id
    public long id;
    public String name;
    public String translation;
    public boolean banned;
    public long timestamp;
}

// Stand-in for ObjectBox's io.objectbox.annotation.Id (see io.objectbox.BoxStore).
package io.objectbox.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks an entity's id: a long that put sets to the id the store assigns. */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.FIELD)
public @interface Id {
}

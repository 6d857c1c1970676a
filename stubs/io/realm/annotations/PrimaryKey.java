// Stand-in for Realm's @PrimaryKey: marks the key field of a model; the in-memory store uses it to
// replace an existing object with the same key on copyToRealmOrUpdate/insertOrUpdate.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}

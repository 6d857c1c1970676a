// Stand-in for Realm's Case: whether string conditions of the in-memory store ignore case.
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}

package io.realm;

// Generated accessor interface of Identifier.
public interface m1_2 {
    void i0(String value);

    String s1();
}

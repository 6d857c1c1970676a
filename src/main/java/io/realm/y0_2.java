package io.realm;

// Generated accessor interface of Token.
public interface y0_2 {
    void d(String token);

    String g();
}

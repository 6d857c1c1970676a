// Stand-in for Firebase Authentication: what a user signs in with.
package com.google.firebase.auth;

public abstract class AuthCredential {
    AuthCredential() {
    }
}

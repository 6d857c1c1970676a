// Stand-in for Firebase Authentication: phone sign-in checked against the code PhoneAuthProvider
// logged; the signed-in user stays for the process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    /**
     * Kept in memory only, so a restarted process starts signed out, whereas Firebase keeps the
     * signed-in user across restarts.
     */
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Null until a sign-in succeeds, and after signOut(). */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** The current user's uid, or null. */
    public String getUid() {
        FirebaseUser user = currentUser;
        return user == null ? null : user.getUid();
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // Only phone credentials are accepted here; Firebase also signs in with other kinds, such
        // as email or identity-provider credentials.
        if (!(credential instanceof PhoneAuthCredential)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_CREDENTIAL", "Only phone credentials are supported."));
        }
        PhoneAuthCredential phone = (PhoneAuthCredential) credential;
        PhoneAuthProvider.SentCode sent = phone.verificationId == null ? null
                : PhoneAuthProvider.sentCodes.get(phone.verificationId);
        if (sent == null) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_ID",
                    "The verification ID used to create the phone auth credential is invalid."));
        }
        if (!sent.code.equals(phone.smsCode)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                    "The sms verification code used to create the phone auth credential is invalid."));
        }
        PhoneAuthProvider.sentCodes.remove(phone.verificationId);
        // The uid is a hash of the phone number here; Firebase's servers assign it.
        FirebaseUser user = new FirebaseUser(uidFor(sent.phoneNumber), sent.phoneNumber);
        currentUser = user;
        return Tasks.forResult(() -> user);
    }

    public void signOut() {
        currentUser = null;
    }

    /** The same number always gets the same 28-character uid. */
    private static String uidFor(String phoneNumber) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(phoneNumber.getBytes(StandardCharsets.UTF_8));
            String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
            StringBuilder uid = new StringBuilder();
            for (int i = 0; i < 28; i++) uid.append(alphabet.charAt((hash[i] & 0xff) % alphabet.length()));
            return uid.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }
}

// Stand-in for Firebase Authentication's phone sign-in. Verifying a number makes a six-digit code
// and writes it to the log, as the SMS would reach the user; only that code signs in.
package com.google.firebase.auth;

import android.app.Activity;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    private static final String TAG = "PhoneAuthProvider";
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Codes sent, by verification id. */
    static final Map<String, SentCode> sentCodes = new ConcurrentHashMap<>();

    static final class SentCode {
        final String phoneNumber;
        final String code;

        SentCode(String phoneNumber, String code) {
            this.phoneNumber = phoneNumber;
            this.code = code;
        }
    }

    private PhoneAuthProvider() {
    }

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** Callbacks run on the activity's UI thread (at once when called there). No auto-retrieval. */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        if (phoneNumber == null || !phoneNumber.matches("\\+[1-9][0-9]{4,14}")) {
            activity.runOnUiThread(() -> callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_PHONE_NUMBER", "The format of the phone number provided is incorrect. "
                    + "Please enter the phone number in E.164 format: " + phoneNumber)));
            return;
        }
        // The code is made on the device and written to the log instead of being sent by SMS from
        // Firebase's servers.
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        String verificationId = UUID.randomUUID().toString();
        sentCodes.put(verificationId, new SentCode(phoneNumber, code));
        Log.i(TAG, "SMS to " + phoneNumber + ": your verification code is " + code);
        // The timeout is ignored and onVerificationCompleted is never called; Firebase can call it
        // after instant verification or automatic SMS retrieval within that timeout.
        activity.runOnUiThread(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException exception);
    }
}

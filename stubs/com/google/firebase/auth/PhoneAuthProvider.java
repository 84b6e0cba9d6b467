/*
 * Stand-in for Firebase Authentication's PhoneAuthProvider: sends an SMS code to a phone number
 * and reports through the callbacks, on the main looper. With a timeout above 0 the device reads
 * the SMS itself and the verification completes; with 0 auto-retrieval is off and times out.
 */
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public void onCodeAutoRetrievalTimeOut(String verificationId) {
        }
    }

    /** Asks for a new code under the same verification. */
    public static class ForceResendingToken {
        private final String verificationId;

        ForceResendingToken(String verificationId) {
            this.verificationId = verificationId;
        }
    }

    public static PhoneAuthProvider getInstance() {
        return new PhoneAuthProvider();
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks, ForceResendingToken token) {
        Handler main = new Handler(Looper.getMainLooper());
        if (!phoneNumber.matches("\\+\\d{8,15}")) {
            main.post(() -> callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException("The phone number is invalid")));
            return;
        }
        FirebaseAuth auth = FirebaseAuth.getInstance();
        String verificationId = token != null ? token.verificationId : UUID.randomUUID().toString();
        String code = String.format(Locale.ROOT, "%06d", auth.random.nextInt(1000000));
        auth.verifications.put(verificationId, new String[] {phoneNumber, code});
        auth.send(phoneNumber, "Your verification code is " + code);
        main.post(() -> {
            callbacks.onCodeSent(verificationId, new ForceResendingToken(verificationId));
            if (unit.toMillis(timeout) == 0) {
                callbacks.onCodeAutoRetrievalTimeOut(verificationId);
            } else {
                callbacks.onVerificationCompleted(new PhoneAuthCredential(verificationId, code));
            }
        });
    }
}

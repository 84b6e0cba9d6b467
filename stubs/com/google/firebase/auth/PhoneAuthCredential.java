/*
 * Stand-in for Firebase Authentication's PhoneAuthCredential: a verification id with its SMS code.
 */
package com.google.firebase.auth;

public class PhoneAuthCredential extends AuthCredential {
    PhoneAuthCredential(String verificationId, String smsCode) {
        super("phone", "phone", verificationId, smsCode);
    }

    public String getSmsCode() {
        return secret;
    }
}

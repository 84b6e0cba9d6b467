/*
 * Stand-in for Firebase Authentication's FirebaseAuthInvalidCredentialsException: a malformed or wrong credential.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {
    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}

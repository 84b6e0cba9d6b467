/*
 * Stand-in for Firebase Authentication's FirebaseAuthInvalidUserException: an account that does not exist or does not match.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidUserException extends FirebaseException {
    public FirebaseAuthInvalidUserException(String message) {
        super(message);
    }
}

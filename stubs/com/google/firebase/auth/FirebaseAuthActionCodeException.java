/*
 * Stand-in for Firebase Authentication's FirebaseAuthActionCodeException: a one-time code that is unknown, used or of another kind.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthActionCodeException extends FirebaseException {
    public FirebaseAuthActionCodeException(String message) {
        super(message);
    }
}

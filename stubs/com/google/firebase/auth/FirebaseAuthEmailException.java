/*
 * Stand-in for Firebase Authentication's FirebaseAuthEmailException: an email that cannot be sent.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthEmailException extends FirebaseException {
    public FirebaseAuthEmailException(String message) {
        super(message);
    }
}

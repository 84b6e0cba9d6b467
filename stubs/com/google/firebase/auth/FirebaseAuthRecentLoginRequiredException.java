/*
 * Stand-in for Firebase Authentication's FirebaseAuthRecentLoginRequiredException: an operation that needs a recent sign-in.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthRecentLoginRequiredException extends FirebaseException {
    public FirebaseAuthRecentLoginRequiredException(String message) {
        super(message);
    }
}

/*
 * Stand-in for Firebase's FirebaseTooManyRequestsException: a service refused a request that came
 * too often.
 */
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {
    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}

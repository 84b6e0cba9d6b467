/*
 * Stand-in for Firebase Authentication's FirebaseAuthUserCollisionException: an email, phone
 * number or identity that another account holds. For a phone number or another provider's
 * identity, but not for an email, it carries the credential.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthUserCollisionException extends FirebaseException {
    private final AuthCredential updatedCredential;

    public FirebaseAuthUserCollisionException(String message, AuthCredential updatedCredential) {
        super(message);
        this.updatedCredential = updatedCredential;
    }

    public AuthCredential getUpdatedCredential() {
        return updatedCredential;
    }
}

/*
 * Stand-in for Firebase Authentication's GoogleAuthProvider: in its credentials the
 * ID token is the identity at google.com.
 */
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", "google.com", idToken, accessToken);
    }
}

/*
 * Stand-in for Firebase Authentication's FacebookAuthProvider: in its credentials the
 * access token is the identity at facebook.com.
 */
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential("facebook.com", "facebook.com", accessToken, null);
    }
}

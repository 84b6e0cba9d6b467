/*
 * Stand-in for Firebase Authentication's TwitterAuthProvider: in its credentials the
 * token is the identity at twitter.com.
 */
package com.google.firebase.auth;

public class TwitterAuthProvider {
    public static AuthCredential getCredential(String token, String secret) {
        return new AuthCredential("twitter.com", "twitter.com", token, secret);
    }
}

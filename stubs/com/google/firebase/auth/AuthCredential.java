/*
 * Stand-in for Firebase Authentication's AuthCredential: what a provider gave to prove an identity there.
 */
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String method;
    /** The email, the verification id or the token that names the identity. */
    final String id;
    /** The password, the sign-in link, the SMS code or the second token. */
    final String secret;

    AuthCredential(String provider, String method, String id, String secret) {
        this.provider = provider;
        this.method = method;
        this.id = id;
        this.secret = secret;
    }
}

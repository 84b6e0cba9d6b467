/*
 * Stand-in for Firebase Authentication's GithubAuthProvider: in its credentials the
 * access token is the identity at github.com.
 */
package com.google.firebase.auth;

public class GithubAuthProvider {
    public static AuthCredential getCredential(String token) {
        return new AuthCredential("github.com", "github.com", token, null);
    }
}

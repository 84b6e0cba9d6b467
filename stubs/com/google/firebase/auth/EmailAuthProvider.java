/*
 * Stand-in for Firebase Authentication's EmailAuthProvider: credentials of an email with its password or a sign-in link.
 */
package com.google.firebase.auth;

public class EmailAuthProvider {
    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential("password", "password", email, password);
    }

    public static AuthCredential getCredentialWithLink(String email, String emailLink) {
        return new AuthCredential("password", "emailLink", email, emailLink);
    }
}

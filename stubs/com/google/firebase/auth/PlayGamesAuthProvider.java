/*
 * Stand-in for Firebase Authentication's PlayGamesAuthProvider: in its credentials the
 * server auth code is the identity at playgames.google.com.
 */
package com.google.firebase.auth;

public class PlayGamesAuthProvider {
    public static AuthCredential getCredential(String serverAuthCode) {
        return new AuthCredential("playgames.google.com", "playgames.google.com", serverAuthCode, null);
    }
}

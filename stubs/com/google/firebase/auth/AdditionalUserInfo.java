/*
 * Stand-in for Firebase Authentication's AdditionalUserInfo: the provider of a sign-in and whether it made the account.
 * The stand-in providers give no user name and no profile.
 */
package com.google.firebase.auth;

import java.util.Map;

public class AdditionalUserInfo {
    private final String providerId;
    private final boolean newUser;

    AdditionalUserInfo(String providerId, boolean newUser) {
        this.providerId = providerId;
        this.newUser = newUser;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getUsername() {
        return null;
    }

    public Map<String, Object> getProfile() {
        return null;
    }

    public boolean isNewUser() {
        return newUser;
    }
}

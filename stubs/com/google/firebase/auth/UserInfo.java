/*
 * Stand-in for Firebase Authentication's UserInfo: what an account, or one provider linked to it, tells of a user.
 */
package com.google.firebase.auth;

import android.net.Uri;

public interface UserInfo {
    String getProviderId();

    String getUid();

    String getDisplayName();

    String getEmail();

    Uri getPhotoUrl();

    String getPhoneNumber();

    boolean isEmailVerified();
}

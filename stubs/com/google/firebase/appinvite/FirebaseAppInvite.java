/*
 * Stand-in for Firebase App Invite: the invitation that a dynamic link carries.
 */
package com.google.firebase.appinvite;

import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

public class FirebaseAppInvite {
    private final String invitationId;

    private FirebaseAppInvite(String invitationId) {
        this.invitationId = invitationId;
    }

    /** Gives null when the link is no invitation. */
    public static FirebaseAppInvite getInvitation(PendingDynamicLinkData data) {
        String invitationId = data == null ? null : data.getExtensions().getString("invitation_id");
        return invitationId == null ? null : new FirebaseAppInvite(invitationId);
    }

    public String getInvitationId() {
        return invitationId;
    }
}

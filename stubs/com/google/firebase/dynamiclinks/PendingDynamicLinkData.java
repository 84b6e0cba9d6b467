/*
 * Stand-in for Firebase Dynamic Links' PendingDynamicLinkData: the deep link of a dynamic link,
 * with its invitation id, if any, among its extensions.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;
import android.os.Bundle;

public class PendingDynamicLinkData {
    private final Uri link;
    private final Bundle extensions = new Bundle();

    PendingDynamicLinkData(Uri link, String invitationId) {
        this.link = link;
        extensions.putString("invitation_id", invitationId);
    }

    public Uri getLink() {
        return link;
    }

    public Bundle getExtensions() {
        return extensions;
    }
}

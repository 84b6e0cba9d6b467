/*
 * Stand-in for Firebase Dynamic Links: reads the dynamic link that opened the app from the intent's
 * data URI. A URI whose host ends in ".page.link" is a dynamic link; its "link" query parameter is
 * the deep link, and an "invitation_id" parameter makes it an invitation.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;

public class FirebaseDynamicLinks {

    public static FirebaseDynamicLinks getInstance() {
        return new FirebaseDynamicLinks();
    }

    /** Succeeds with null when the intent carries no dynamic link. */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || uri.getHost() == null || !uri.getHost().endsWith(".page.link")) {
            return Task.forResult(null);
        }
        String link = uri.getQueryParameter("link");
        if (link == null) {
            return Task.forException(new FirebaseException("The dynamic link " + uri + " has no deep link"));
        }
        return Task.forResult(new PendingDynamicLinkData(Uri.parse(link), uri.getQueryParameter("invitation_id")));
    }
}

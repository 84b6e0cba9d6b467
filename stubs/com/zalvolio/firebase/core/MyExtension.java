/*
 * Stand-in for the maker's core Firebase extension, which is not in this tree: it holds the
 * Google API client, null until that extension makes one.
 */
package com.zalvolio.firebase.core;

import com.google.android.gms.common.api.GoogleApiClient;

public class MyExtension {
    public static GoogleApiClient GOOGLE_API_CLIENT;
}

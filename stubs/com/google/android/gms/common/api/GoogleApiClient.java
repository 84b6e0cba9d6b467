/*
 * Stand-in for Play services' GoogleApiClient, with the one member that is called.
 */
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
    public abstract boolean isConnected();
}

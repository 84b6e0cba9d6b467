/*
 * Stand-in for Firebase Authentication's ProviderQueryResult: the provider ids of an email's account.
 */
package com.google.firebase.auth;

import java.util.List;

public class ProviderQueryResult {
    private final List<String> providers;

    ProviderQueryResult(List<String> providers) {
        this.providers = providers;
    }

    public List<String> getProviders() {
        return providers;
    }
}

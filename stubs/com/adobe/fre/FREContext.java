/*
 * Stand-in for the AIR runtime's FREContext. Its activity is the AppEntry that is running, and
 * each status event it dispatches is kept, in order, in events, where the host reads it.
 */
package com.adobe.fre;

import android.app.Activity;

import air.com.adobe.appentry.AppEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class FREContext {
    /** Each dispatched event as {code, level}. */
    public final List<String[]> events = new ArrayList<>();

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return AppEntry.getRunningActivity();
    }

    public void dispatchStatusEventAsync(String code, String level) {
        events.add(new String[] {code, level});
    }
}

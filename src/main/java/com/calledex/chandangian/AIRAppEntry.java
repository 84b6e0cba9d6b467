/*
 * Declares this package's entry class, which adds nothing to what it inherits from AppEntry.
 */
package com.calledex.chandangian;

import air.com.adobe.appentry.AppEntry;

public class AIRAppEntry extends AppEntry {
}

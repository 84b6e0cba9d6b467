/*
 * Stand-in for the AIR runtime's FREExtension: the class of a native extension that the runtime
 * loads, initializes and asks for a context.
 */
package com.adobe.fre;

public interface FREExtension {
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}

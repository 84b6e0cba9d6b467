package com.zalvolio.firebase.auth;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * The extension class that the AIR runtime loads. Its context maps the function "command" to
 * AirCommand, and stays in AS3_CONTEXT so that AirCommand can dispatch status events through it.
 */
public class MyExtension implements FREExtension {

    public static FREContext AS3_CONTEXT;

    @Override
    public void initialize() {
    }

    @Override
    public FREContext createContext(String contextType) {
        AS3_CONTEXT = new FREContext() {
            @Override
            public Map<String, FREFunction> getFunctions() {
                Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
                functions.put("command", new AirCommand());
                return functions;
            }

            @Override
            public void dispose() {
            }
        };
        return AS3_CONTEXT;
    }

    @Override
    public void dispose() {
        AS3_CONTEXT = null;
    }
}

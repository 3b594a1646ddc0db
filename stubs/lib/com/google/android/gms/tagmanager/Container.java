// Stands in for Google Tag Manager's com.google.android.gms.tagmanager.Container
// (play-services-tagmanager is not served), with only the members the app calls.
package com.google.android.gms.tagmanager;

import java.util.Map;

/**
 * A loaded container. The app registers its function-call macros and tags on it; the bundled
 * container here evaluates no tags or macros, so the callbacks are never called.
 */
public class Container {

    public interface FunctionCallMacroCallback {
        Object getValue(String functionName, Map<String, Object> parameters);
    }

    public interface FunctionCallTagCallback {
        void execute(String tagName, Map<String, Object> parameters);
    }

    Container() {
    }

    public void registerFunctionCallMacroCallback(String customMacroName, FunctionCallMacroCallback callback) {
    }

    public void registerFunctionCallTagCallback(String customTagName, FunctionCallTagCallback callback) {
    }
}

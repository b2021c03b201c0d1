// Stand-in for React Native's bridge (com.facebook.react.bridge): a map for JavaScript.
package com.facebook.react.bridge;

public interface WritableMap {
    void putString(String key, String value);
}

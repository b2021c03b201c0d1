// Stand-in for React Native's bridge (com.facebook.react.bridge): makes maps for JavaScript.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }
}

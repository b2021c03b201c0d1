// Stand-in for React Native's bridge (com.facebook.react.bridge): a module JavaScript can call.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}

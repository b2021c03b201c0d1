// Stand-in for React Native's bridge (com.facebook.react.bridge): a module of the JavaScript side.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}

// Stand-in for React Native's bridge (com.facebook.react.bridge): an array for JavaScript.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    void pushInt(int value);
}

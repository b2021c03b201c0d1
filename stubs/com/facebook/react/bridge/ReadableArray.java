// Stand-in for React Native's bridge (com.facebook.react.bridge): an array from JavaScript.
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    int getInt(int index);
}

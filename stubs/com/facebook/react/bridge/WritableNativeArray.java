// Stand-in for React Native's bridge (com.facebook.react.bridge): an array between the two sides.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Values are held in a Java list here; React Native's are native-backed.
 */
public class WritableNativeArray implements WritableArray {
    private final List<Object> mValues = new ArrayList<>();

    @Override
    public int size() {
        return mValues.size();
    }

    @Override
    public int getInt(int index) {
        return ((Number) mValues.get(index)).intValue();
    }

    @Override
    public void pushInt(int value) {
        mValues.add(value);
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}

// Stand-in for Google Play services: a result's list of items.
package com.google.android.gms.common.data;

import java.util.ArrayList;
import java.util.List;

public class DataBuffer<T> {
    private final List<T> items;

    public DataBuffer(List<T> items) {
        this.items = new ArrayList<>(items);
    }

    public int getCount() {
        return items.size();
    }

    public T get(int i) {
        return items.get(i);
    }

    public void release() {
        items.clear();
    }
}

// Stand-in for Google Play services maps: the fragment that shows the map.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
    private GoogleMap map;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapView view = new MapView(inflater.getContext());
        map = view.map;
        for (OnMapReadyCallback callback : waiting) {
            view.post(() -> callback.onMapReady(map));
        }
        waiting.clear();
        return view;
    }

    /**
     * This stub does not check the calling thread, unlike Google Play services, where getMapAsync
     * must be called on the main thread and throws otherwise.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            waiting.add(callback);
        } else {
            callback.onMapReady(map);
        }
    }

    static final class MapView extends View {
        final GoogleMap map = new GoogleMap(this);

        MapView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            map.draw(canvas, getWidth(), getHeight());
        }
    }
}

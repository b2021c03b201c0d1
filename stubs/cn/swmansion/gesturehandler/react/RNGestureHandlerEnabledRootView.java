// Stand-in for react-native-gesture-handler's root view (package as the app imports it): a React
// root view; gestures reach it as any view's touches.
package cn.swmansion.gesturehandler.react;

import android.content.Context;

import com.facebook.react.ReactRootView;

public class RNGestureHandlerEnabledRootView extends ReactRootView {
    public RNGestureHandlerEnabledRootView(Context context) {
        super(context);
    }
}

// Stand-in for React Native's host (com.facebook.react): makes the root view of a ReactActivity and
// attaches the activity to the application's React context.
package com.facebook.react;

import android.app.Activity;

import com.facebook.react.bridge.ReactApplicationContext;

public class ReactActivityDelegate {
    private final Activity mActivity;
    private final String mMainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        mActivity = activity;
        mMainComponentName = mainComponentName;
    }

    protected ReactRootView createRootView() {
        return new ReactRootView(mActivity);
    }

    public ReactApplicationContext getReactContext() {
        return ((ReactApplication) mActivity.getApplication()).getReactNativeHost().getReactContext();
    }

    protected void onCreate() {
        getReactContext().setCurrentActivity(mActivity);
        ReactRootView rootView = createRootView();
        rootView.startReactApplication(mMainComponentName);
        mActivity.setContentView(rootView);
    }

    protected void onResume() {
        getReactContext().setCurrentActivity(mActivity);
    }
}

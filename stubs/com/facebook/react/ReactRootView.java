// Stand-in for React Native's host (com.facebook.react): the view the JavaScript app draws in. With
// no JavaScript engine here it shows the app's component name.
package com.facebook.react;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ReactRootView extends FrameLayout {
    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(String moduleName) {
        TextView label = new TextView(getContext());
        label.setText(moduleName);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}

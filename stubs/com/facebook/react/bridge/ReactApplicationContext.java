// Stand-in for React Native's bridge (com.facebook.react.bridge): the React context, with the
// native modules by name and the JavaScript side's modules, which whoever plays JavaScript
// registers (here: the example).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {
    private static final Map<Class<?>, JavaScriptModule> jsModules = new HashMap<>();
    private final Map<String, NativeModule> mNativeModules = new HashMap<>();
    private Activity mCurrentActivity;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public static synchronized <T extends JavaScriptModule> void registerJSModule(Class<T> type, T module) {
        jsModules.put(type, module);
    }

    /** The JavaScript side's module; without one registered, calls to it are dropped. */
    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
        synchronized (ReactApplicationContext.class) {
            JavaScriptModule module = jsModules.get(type);
            if (module != null) {
                return (T) module;
            }
        }
        return (T) java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> null);
    }

    public void addNativeModule(NativeModule module) {
        mNativeModules.put(module.getName(), module);
    }

    public NativeModule getNativeModule(String name) {
        return mNativeModules.get(name);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }
}

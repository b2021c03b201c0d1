// Stand-in for React Native's bridge (com.facebook.react.bridge): a call from JavaScript into a
// native module. The bridge picks the module's @ReactMethod by name and argument count and turns
// the JavaScript values (numbers, booleans, strings, null, arrays of numbers) into its parameters.
package com.facebook.react.bridge;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;

public class JavaMethodWrapper {
    private final NativeModule mModule;
    private final Method mMethod;

    private JavaMethodWrapper(NativeModule module, Method method) {
        mModule = module;
        mMethod = method;
    }

    public static JavaMethodWrapper find(NativeModule module, String name, int argCount) throws NoSuchMethodException {
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(ReactMethod.class) && m.getParameterCount() == argCount) {
                return new JavaMethodWrapper(module, m);
            }
        }
        throw new NoSuchMethodException(module.getName() + "." + name + " with " + argCount + " arguments");
    }

    /** A synchronous method hands its value back to JavaScript; the others return nothing. */
    public boolean isSync() {
        return mMethod.getAnnotation(ReactMethod.class).isBlockingSynchronousMethod();
    }

    public Object invoke(JSONArray args) throws Exception {
        Class<?>[] types = mMethod.getParameterTypes();
        Object[] out = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            out[i] = argument(types[i], args, i);
        }
        return mMethod.invoke(mModule, out);
    }

    private static Object argument(Class<?> type, JSONArray args, int i) throws JSONException {
        if (type == int.class) {
            return args.getInt(i);
        } else if (type == boolean.class) {
            return args.getBoolean(i);
        } else if (type == double.class) {
            return args.getDouble(i);
        } else if (type == ReadableArray.class) {
            WritableNativeArray array = new WritableNativeArray();
            JSONArray a = args.getJSONArray(i);
            for (int j = 0; j < a.length(); j++) {
                array.pushInt(a.getInt(j));
            }
            return array;
        }
        return args.isNull(i) ? null : args.getString(i);
    }
}

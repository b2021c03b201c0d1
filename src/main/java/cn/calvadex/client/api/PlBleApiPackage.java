/*
 * Registers the native module PlBleApi with React Native: each call of createNativeModules builds
 * a new PlBleApi for the given context and returns it as the only module.
 */
package cn.calvadex.client.api;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands PlBleApi to React Native.
 */
public class PlBleApiPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new PlBleApi(reactContext));
        return modules;
    }
}

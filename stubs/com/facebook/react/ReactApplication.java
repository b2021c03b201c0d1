// Stand-in for React Native's host (com.facebook.react): the application type that holds the host.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}

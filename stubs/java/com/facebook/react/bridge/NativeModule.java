// Stand-in for React Native (its bridge runs only inside its native JS engine): only the members this app calls.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}

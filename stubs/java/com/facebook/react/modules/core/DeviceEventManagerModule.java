// Stand-in for React Native (its bridge runs only inside its native JS engine): only the members this app calls.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    /** The JS event emitter that native modules send events through. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}

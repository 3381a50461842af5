/*
 * Hands React Native the app's own native modules, a new instance of each per React context, and
 * no view managers.
 */
package com.games.playship.modules;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Registers the app's own native modules with React Native. */
public class AppModulesPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Returns a fresh mutable list on each call. JS can reach a module only if it appears
        // here, and each module is given the context it serves.
        return new ArrayList<>(Arrays.asList(
                new LoadAppLibModule(reactContext),
                new PlaystoreInAppUpdateModule(reactContext),
                new DistributeModule(reactContext),
                new TruecallerModule(reactContext),
                new SmsRetrieverModule(reactContext),
                new PhoneNumberHintPickerModule(reactContext),
                new InstalledAppRetrieverRNModule(reactContext)));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The app has no custom native views, so this list is empty.
        return new ArrayList<>();
    }
}

/*
 * Registers the SDK with React Native. It provides no view managers and exactly one native module,
 * an RNWrapper bound to the given application context.
 */
package com.fenvorio.fraudsdk

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class FraudSdkPackage : ReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList()
    }

    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        var modules = ArrayList<NativeModule>()
        modules.add(RNWrapper(reactContext))
        return modules
    }
}

/*
 * Exposes the SDK to JavaScript as the module RNFDsdk. Each start variant builds a
 * FraudDataManager and runs start, then resolves the promise with the stored record as JSON rather
 * than with start's return value. get resolves the same JSON without starting anything.
 */
package com.fenvorio.fraudsdk

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class RNWrapper(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    private val appContext: ReactApplicationContext = context

    /**
     * loadData never returns null, so this always yields a JSON string, even on a fresh install.
     */
    private fun getFDdataStr(): String? {
        val dataManager = FraudDataManager(appContext)
        return dataManager.toJson(dataManager.loadData())
    }

    @ReactMethod
    fun get(promise: Promise) {
        promise.resolve(getFDdataStr())
    }

    /**
     * A null environment or log flag only prints a warning. The environment is normalized to dev
     * or prod, and logging defaults to false.
     */
    @ReactMethod
    fun start(
        userId: String? = getDefaultValue(),
        appSessionId: String? = getDefaultValue(),
        buildEnvironment: String?,
        print_logs: Boolean?,
        promise: Promise
    ) {
        val dataManager = FraudDataManager(appContext)

        // invoking FSDK without passing build variant
        if (buildEnvironment == null) {
            println("FSDK !Important: please set the build environment variable")
            println("FSDK : sdk started in prod mode")
        }
        if (print_logs == null) {
            println("FSDK !Important: please set the print_logs variable")
            println("FSDK : print_logs disabled")
        }
        dataManager.start(
            userId,
            appSessionId,
            if (buildEnvironment == ENVIRONMENT_MODE.dev.toString()) ENVIRONMENT_MODE.dev.toString() else ENVIRONMENT_MODE.prod.toString(),
            print_logs ?: false
        )
        // Reads from storage after start, so a failed start resolves with the FAILED record that
        // onFailed saved.
        promise.resolve(getFDdataStr())
    }

    @ReactMethod
    fun startWithSessionId(appSessionId: String, buildEnvironment: String?, print_logs: Boolean?, promise: Promise) {
        // The user id becomes the placeholder value.
        start(
            getDefaultValue(),
            appSessionId,
            buildEnvironment,
            print_logs,
            promise
        )
    }

    @ReactMethod
    fun startWithUserId(userId: String, buildEnvironment: String?, print_logs: Boolean?, promise: Promise) {
        // The session id becomes the placeholder value.
        start(
            userId,
            getDefaultValue(),
            buildEnvironment,
            print_logs,
            promise
        )
    }

    /**
     * JavaScript finds the module under this name.
     */
    override fun getName(): String = "RNFDsdk"
}

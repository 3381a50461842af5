/*
 * Loads one properties file from the app's assets and answers key lookups from it. The dev file is
 * read only when the environment string equals the dev mode name; any other value reads the prod
 * file. If the load fails, the error is printed and the properties stay empty, so every lookup
 * then returns null.
 */
package com.fenvorio.fraudsdk

import android.content.Context
import java.io.FileNotFoundException
import java.util.Properties

class EnvironmentProperties(appContext: Context, build_env: String) {
    private val properties: Properties
    init {
        properties = Properties()
        try {
            val propFileName = if (build_env == ENVIRONMENT_MODE.dev.toString()) "fSecure.dev.properties" else  "fSecure.prod.properties"
            appContext.assets.open(propFileName).use { properties.load(it) }
        } catch (e: FileNotFoundException) {
            println("FSDK load env property file error: " + e.printStackTrace())
        } catch (e: Exception) {
            println("FSDK load env property file error:" + e.printStackTrace())
        }
    }

    fun getProperty(key: String): String? {
        return properties.getProperty(key)
    }

}

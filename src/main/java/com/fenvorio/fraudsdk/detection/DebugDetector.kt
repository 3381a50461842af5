package com.fenvorio.fraudsdk.detection

import android.content.Context

internal class DebugDetector(
    private val context: Context
) {

    private var cached: Boolean? = null

    /**
     * isDebug get the app is running in Debug environment or Release environment.
     * @return the result
     */
    fun isDebug(): Boolean? {
        return try{
            // Only a read that succeeds is cached. A null from getField fails the cast and
            // surfaces as an Exception.
            cached?.let {
                return cached;
            }

            // Read the app's BuildConfig.DEBUG via reflection
            cached = this.getField(context, "DEBUG") as Boolean;
            cached;
        }catch (e:Exception){
            throw Exception(e);
        }
    }

    fun getField(context: Context, fieldName: String?): Any? {
        try {
            val packageName: String = context.packageName
            // BuildConfig is looked up under the app's own package name, then, where the application
            // id differs from the code package (an id suffix or a flavor), under the package of the
            // application class. A missing class or field reads as false.
            val clazz = try {
                Class.forName("$packageName.BuildConfig")
            } catch (e: ClassNotFoundException) {
                Class.forName(context.applicationInfo.className?.substringBeforeLast('.') + ".BuildConfig")
            }
            val field = clazz.getDeclaredField(fieldName)
            field.isAccessible = true
            return field[null]
        } catch (e: ClassNotFoundException) {
            return false
        } catch (e: NoSuchFieldException) {
            return false
        } catch (e: IllegalAccessException) {
            return false
        } catch (e: Exception) {
            println("FSDK debug err4:" + e.printStackTrace())
        }
        return null
    }
}

package com.fenvorio.fraudsdk.detection

import android.content.Context

internal class RootChecker {

    private var cached: Boolean? = null

    /**
     * Checks whether the device is rooted or not
     * @param context the context
     * @return the root state
     */
    public fun isRooted(context: Context): Boolean {
        // Caches the first answer for this instance. Later calls ignore the context passed in.
        try {
            cached?.let {
                return it;
            }
            val rooted = com.scottyab.rootbeer.RootBeer(context).isRooted()
            cached = rooted
            return rooted;
        }catch(e: Exception){
            throw Exception(e)
        }
    }
}

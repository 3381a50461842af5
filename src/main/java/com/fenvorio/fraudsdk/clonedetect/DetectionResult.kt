/*
 * Holds a detection flag, null until set, and the reason strings collected for it.
 */
package com.fenvorio.fraudsdk.clonedetect

class DetectionResult {
    var detected: Boolean? = null
    val reasons = mutableListOf<String>()

    fun addReason(reason: String) {
        reasons.add(reason)
    }

    override fun toString(): String {
        return "detected:$detected" + "Reasons:$reasons"
    }
}

package com.zalmeza.android.fingerprint

/**
 * Settings for a Fingerprinter; the version selects which signal set the fingerprint is built from.
 */
class Configuration(val version: Int)

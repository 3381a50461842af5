package com.fenvorio.fraudsdk

import androidx.annotation.Keep

@Keep
data class FD_DATA_TYPE(
    /*
    * Details of the emulator
    * */
    var emulatorParams: FD_DATA_DETAIL_TYPE<EMULATOR_PARAMETERS_TYPE> = FD_DATA_DETAIL_TYPE(),
    /*
    * If the device is Rooted or not
    * */
    var isRooted: FD_DATA_DETAIL_TYPE<BOOL_STATUS> = FD_DATA_DETAIL_TYPE(),
    /*
    * SDK hash value
    * */
    var sdkHashString: FD_DATA_DETAIL_TYPE<String> = FD_DATA_DETAIL_TYPE(),
    /*
    * Apk Signature
    * */
    var apkSignature: FD_DATA_DETAIL_TYPE<String> = FD_DATA_DETAIL_TYPE(),
    /*
    * Details of the Network Parameters
    * */
    var networkDetails: FD_DATA_DETAIL_TYPE<NETWORK_DETAILS_TYPE> = FD_DATA_DETAIL_TYPE(),
    /*
    * Current status of the Workmanager
    * */
    var workManagerStatus: WORKER_MANAGER_STATUS = WORKER_MANAGER_STATUS.NOT_STARTED,
    /*
    * Details of the Device Hardware
    * */
    var deviceDetails: FD_DATA_DETAIL_TYPE<DEVICE_DETAIL_TYPE> = FD_DATA_DETAIL_TYPE(),
    /*
    * Details of the App Cloning
    * */
    var appCloningDetails: FD_DATA_DETAIL_TYPE<APP_CLONING_DETAILS_TYPE> = FD_DATA_DETAIL_TYPE(),
    /*
    * User id
    * */
    var userId: String? = BOOL_STATUS.UNKNOWN.toString(),
    /*
    * Device brand
    * */
    var brand: String = BOOL_STATUS.UNKNOWN.toString(),
    /*
    * Android Version of device
    * */
    var releaseVersion: String = BOOL_STATUS.UNKNOWN.toString(),
    var releaseName: String = BOOL_STATUS.UNKNOWN.toString(),
    /*
    * Version of the FraudDetection SDK
    * */
    var sdkVersion: String = "1.4",
    /*
    * Device Hash values based on certain device parameters
    * */
    var deviceFingerprint: FD_DATA_DETAIL_TYPE<DEVICE_FINGERPRINT_TYPE> = FD_DATA_DETAIL_TYPE(),
    /*
    * Session id of the workers
    * */
    var workerSessionId: String = BOOL_STATUS.UNKNOWN.toString(),
    /*
    * HMAC key
    * */
    var hmacKey: String? = BOOL_STATUS.UNKNOWN.toString(),
    /*
    * Access key
    * */
    var accessKey: String? = BOOL_STATUS.UNKNOWN.toString(),
    /*
    * Last work manager error
    * */
    var workManagerError: String? = BOOL_STATUS.UNKNOWN.toString(),
    /*
    * Counter to record number of success executions of the workers
    * */
    var successCounter: Int = 0,
    /*
    * Duration of the memory dump capture
    * */
    var memDumpDuration: Long = 0L,
    /*
    * Hash of all the packages
    * */
    var allPackagesHash: String? = null,
    /*
    * Whether any new app was installed
    * */
    var isAnyNewAppInstalled: Boolean = false,
    /*
    * Hash of all the data
    * */
    var allDataHash: String? = null,
    /*
    * Apk signature without HM
    * */
    var apkSignatureWithoutHM: String? = null,
    /*
    * SDK hash value without HM
    * */
    var sdkHashStringWithoutHM: String? = null,
    /*
    * Installation id
    * */
    var installationId: String? = null,
    /*
    * App session id
    * */
    var appSessionId: String? = null,
    /*
    * SDK Build Environment
    * */
    var build_env: String = ENVIRONMENT_MODE.UNKNOWN.toString(),
    /*
    * Whether to print logs
    * */
    var print_logs:Boolean = false,
    var mKey:String? = null,
    /*
    * Server Api Version
    * */
    var serverApiVerssion:Int = 2
)

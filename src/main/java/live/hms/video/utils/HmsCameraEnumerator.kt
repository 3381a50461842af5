/*
 * Extends the WebRTC Camera2 enumerator so device names come straight from the system
 * CameraManager's camera id list.
 */
package live.hms.video.utils

import android.content.Context
import android.hardware.camera2.CameraManager
import org.webrtc.Camera2Enumerator

class HmsCameraEnumerator(context: Context?) : Camera2Enumerator(context) {
    private var cameraManager : CameraManager? = null
    init {
        // Throws if context is null, even though the parameter type accepts null.
        cameraManager = context!!.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }

    override fun getDeviceNames(): Array<String> {
        return cameraManager?.cameraIdList ?: arrayOf("")
    }
}

/*
 * Adds two fake cameras to Robolectric's shadow CameraManager, id "0" facing back and id "1"
 * facing front, then checks that HmsCameraEnumerator built on the same application context lists
 * exactly those ids as device names and reports each one's lens facing.
 */
package live.hms.video.utils

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class HmsCameraEnumeratorTest {

    @Test
    fun deviceNamesAreTheCameraIds() {
        val context: Context = RuntimeEnvironment.getApplication()
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Each pair is a camera id and the LENS_FACING value set on its characteristics.
        listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)
            .forEach { (id, facing) ->
                val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
                shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
                shadowOf(manager).addCamera(id, characteristics)
            }

        val enumerator = HmsCameraEnumerator(context)
        // Sorted first so the check holds whatever order the camera ids come back in.
        assertArrayEquals(arrayOf("0", "1"), enumerator.deviceNames.sortedArray())
        assertTrue(enumerator.isFrontFacing("1") && enumerator.isBackFacing("0"))
    }
}

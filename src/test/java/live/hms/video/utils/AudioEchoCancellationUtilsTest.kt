/*
 * Registers fake pre-processing effects with Robolectric's ShadowAudioEffect and checks
 * isEffectTypeAvailable against three cases: a type whose sole implementation has the excluded
 * UUID, a type implemented under another UUID, and a type never registered.
 */
package live.hms.video.utils

import android.media.audiofx.AudioEffect
import java.util.UUID
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioEffect

@RunWith(RobolectricTestRunner::class)
class AudioEchoCancellationUtilsTest {

    private fun descriptor(type: UUID, uuid: UUID) =
        AudioEffect.Descriptor(type.toString(), uuid.toString(), AudioEffect.EFFECT_PRE_PROCESSING, "effect", "vendor")

    @Test
    fun blockListedImplementationIsNotAvailable() {
        val aosp = AudioEchoCancellationUtils.AOSP_ACOUSTIC_ECHO_CANCELER
        // Same UUID as the one passed as excluded below, so AEC is expected to report unavailable
        // even though an AEC effect is registered.
        ShadowAudioEffect.addEffect(descriptor(AudioEffect.EFFECT_TYPE_AEC, aosp))
        ShadowAudioEffect.addEffect(descriptor(AudioEffect.EFFECT_TYPE_NS, UUID.randomUUID()))

        assertFalse(AudioEchoCancellationUtils.isEffectTypeAvailable(AudioEffect.EFFECT_TYPE_AEC, aosp))
        assertTrue(AudioEchoCancellationUtils.isEffectTypeAvailable(AudioEffect.EFFECT_TYPE_NS, aosp))
        // AGC was never registered, so it is expected to be unavailable regardless of the UUID
        // passed.
        assertFalse(AudioEchoCancellationUtils.isEffectTypeAvailable(AudioEffect.EFFECT_TYPE_AGC, aosp))
    }
}

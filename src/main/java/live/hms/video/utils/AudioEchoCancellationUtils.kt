/*
 * Checks whether the device offers an audio effect of a given type, querying the system effect
 * list once and caching it in a companion-level field shared by every caller.
 */
package live.hms.video.utils

import android.media.audiofx.AudioEffect
import java.util.UUID

class AudioEchoCancellationUtils {
    companion object {

        private var cachedEffects: Array<AudioEffect.Descriptor>? = null

        val AOSP_ACOUSTIC_ECHO_CANCELER: UUID =
            UUID.fromString("bb392ec0-8d4d-11e0-a896-0002a5d5c51b")

        /**
         * A null query result is not cached, so the next call queries the system again.
         */
        private fun getAvailableEffects(): Array<AudioEffect.Descriptor>? {
            if (cachedEffects != null) {
                return cachedEffects
            }
            cachedEffects = AudioEffect.queryEffects()
            return cachedEffects
        }

        fun isEffectTypeAvailable(effectType: UUID, blockListedUuid: UUID): Boolean {
            val effects = getAvailableEffects()
            if (effects == null) {
                return false
            }
            // Only the first descriptor of the matching type decides the result; later ones of
            // that type are never checked.
            for (effect in effects) {
                if (effect.type == effectType) {
                    return effect.uuid != blockListedUuid
                }
            }
            return false
        }

    }
}

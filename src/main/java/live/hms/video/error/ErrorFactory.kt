/*
 * Builds HMSException values, grouped into generic and track errors, so each error name is spelled
 * in one place.
 */
package live.hms.video.error

object ErrorFactory {

    enum class Action {
        NONE,
        TRACK
    }

    object GenericErrors {
        /**
         * Params default to null. When present, analytics merges them into the error event's
         * properties.
         */
        fun TrackMetadataMissing(action: Action, description: String, params: Map<String, Any>? = null) =
            HMSException("TrackMetadataMissing", action, description, params)

        fun PeerMetadataMissing(action: Action, description: String, params: Map<String, Any>? = null) =
            HMSException("PeerMetadataMissing", action, description, params)

        fun RTCTrackMissing(action: Action, description: String, params: Map<String, Any>? = null) =
            HMSException("RTCTrackMissing", action, description, params)
    }

    object TracksErrors {
        /**
         * Puts the device name in brackets before the description, such as "[camera] busy". Unlike
         * the other errors, this one is terminal unless the caller says otherwise.
         */
        fun CantAccessCaptureDevice(action: Action, deviceName: String, description: String, isTerminal: Boolean = true) =
            HMSException("CantAccessCaptureDevice", action, "[$deviceName] $description", isTerminal = isTerminal)

        fun GenericTrack(action: Action, description: String) =
            HMSException("GenericTrack", action, description)
    }
}

/*
 * Carries an error's name, action, params and terminal flag; the description is the message.
 */
package live.hms.video.error

class HMSException(
    val name: String,
    val action: ErrorFactory.Action,
    val description: String,
    val params: Map<String, Any>? = null,
    val isTerminal: Boolean = false
) : Exception(description)

package app.garvimex.audio

import android.media.AudioManager

/**
 * What to say while the mic is being handed away, or why there's nothing to say.
 */
object MicYield {
    /** The platform gave the microphone to a phone call. */
    const val IN_CALL = "通话中"
    /** Another app is using the microphone. */
    const val OTHER_APP = "别的应用在用麦克风"

    /**
     * Why the slot is empty, if anyone can say. [inCall] is consulted only
     * when we are silenced.
     */
    fun whileOpen(silenced: Boolean, inCall: () -> Boolean): String? = when {
        !silenced -> null
        // Checked only after silencing, so the mode lookup is skipped while recording runs
        // normally.
        inCall() -> IN_CALL
        else -> OTHER_APP
    }

    /**
     * Whether this mode takes the microphone from a recorder. RINGTONE and
     * IN_CALL do outright. IN_COMMUNICATION does only when the communication
     * isn't our own.
     */
    fun inCall(mode: Int, ownCommunication: Boolean): Boolean = when (mode) {
        AudioManager.MODE_RINGTONE, AudioManager.MODE_IN_CALL -> true
        // A communication session of our own doesn't take the mic from us.
        AudioManager.MODE_IN_COMMUNICATION -> !ownCommunication
        else -> false
    }
}

package app.garvimex.update

/**
 * What the updater UI should show. [info] is non-null from [Available] through [Installing]
 * so the screen never has to ask "which update".
 */
sealed interface UpdateState {
    /**
     * No check result to show; unlike UpToDate, it carries no check time.
     */
    data object Idle : UpdateState
    data object Checking : UpdateState

    /** A check ran and nothing newer exists. */
    data class UpToDate(val checkedAt: Long) : UpdateState

    data class Available(val info: UpdateInfo) : UpdateState
    /**
     * Progress is doneBytes of totalBytes, e.g. 5_000_000 of 20_000_000 is 25 percent.
     */
    data class Downloading(val info: UpdateInfo, val doneBytes: Long, val totalBytes: Long) : UpdateState

    /** The downloaded patch is being applied to the installed package. */
    data class Assembling(val info: UpdateInfo) : UpdateState

    /** Downloaded and ready to install. */
    data class Ready(val info: UpdateInfo) : UpdateState

    /**
     * The install is running. [step] and [progress] (0..1) describe the current step,
     * when known.
     */
    data class Installing(
        val info: UpdateInfo,
        val backingUp: Boolean,
        val step: String? = null,
        val progress: Float? = null,
    ) : UpdateState

    /** [info] is the update that failed, if known. */
    data class Failed(val message: String, val info: UpdateInfo? = null) : UpdateState
}

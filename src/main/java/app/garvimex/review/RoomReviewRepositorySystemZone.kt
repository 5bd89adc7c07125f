package app.garvimex.review

import java.time.ZoneId

/** The system default zone. */
internal object RoomReviewRepositorySystemZone : () -> ZoneId {
    /**
     * Resolved on every call, so each use sees the current default zone.
     */
    override fun invoke(): ZoneId = ZoneId.systemDefault()
}

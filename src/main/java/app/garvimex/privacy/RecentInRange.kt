/*
 * Fetches segments from the DAO's recent query for the given millisecond bounds, passing them
 * through unchanged.
 */
package app.garvimex.privacy

import app.garvimex.data.SegmentEntity

internal suspend fun recentInRange(
    actions: RoomPrivacyActions,
    fromMillis: Long,
    untilMillis: Long,
): List<SegmentEntity> {
    return actions.dao.recent(fromMillis, untilMillis)
}

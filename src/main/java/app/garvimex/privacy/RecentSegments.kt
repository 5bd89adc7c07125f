/*
 * Loads segments through the DAO's recent query, forwarding the from and until bounds in that
 * order.
 */
package app.garvimex.privacy

import app.garvimex.data.SegmentEntity

internal suspend fun recentSegments(
    actions: RoomPrivacyActions,
    from: Long,
    until: Long,
): List<SegmentEntity> =
    actions.dao.recent(
        from,
        until,
    )

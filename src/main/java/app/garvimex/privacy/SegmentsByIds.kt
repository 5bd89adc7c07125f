/*
 * Resolves ids to segments with one DAO lookup per unique id, skipping ids whose lookup returns
 * null.
 */
package app.garvimex.privacy

import app.garvimex.data.SegmentEntity

internal suspend fun segmentsByIds(
    actions: RoomPrivacyActions,
    segmentIds: List<Long>,
): List<SegmentEntity> =
    segmentIds
        .distinct()
        .mapNotNull { id -> actions.dao.segment(id) }

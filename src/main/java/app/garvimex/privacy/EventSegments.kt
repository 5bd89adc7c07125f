/*
 * Looks up the segments belonging to one event through the DAO.
 */
package app.garvimex.privacy

import app.garvimex.data.PrivacyDao
import app.garvimex.data.SegmentEntity

/**
 * The call inside resolves to PrivacyDao's own member, because a member takes precedence over an
 * extension with the same name.
 */
private suspend fun PrivacyDao.eventSegments(eventId: Long): List<SegmentEntity> =
    eventSegments(eventId)

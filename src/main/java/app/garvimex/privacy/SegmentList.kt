/*
 * Wraps a single segment lookup as a list holding zero or one element.
 */
package app.garvimex.privacy

import app.garvimex.data.PrivacyDao
import app.garvimex.data.SegmentEntity

internal suspend fun PrivacyDao.segmentList(segmentId: Long): List<SegmentEntity> =
    listOfNotNull(segment(segmentId))

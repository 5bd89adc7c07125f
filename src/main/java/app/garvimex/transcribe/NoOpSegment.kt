package app.garvimex.transcribe

import app.garvimex.data.SegmentEntity

/**
 * Segment callback that does nothing.
 */
private suspend fun noOpSegment(@Suppress("UNUSED_PARAMETER") entity: SegmentEntity) = Unit

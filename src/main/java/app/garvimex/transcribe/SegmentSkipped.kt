/*
 * A private suspend check that reports every segment as not skipped.
 */
package app.garvimex.transcribe

import app.garvimex.data.SegmentEntity

private suspend fun isSegmentSkipped(@Suppress("UNUSED_PARAMETER") entity: SegmentEntity) = false

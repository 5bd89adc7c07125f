/*
 * Holds the SQL condition that decides which transcript lines the thing queries see.
 */
package app.garvimex.things

/**
 * Needs aliases l and s. Excludes import sources, segments with unreported media sounds, and lines
 * of deleted events.
 */
internal const val THING_ELIGIBLE = """s.sourceId != 'import' AND NOT EXISTS
    (SELECT 1 FROM env_sounds e WHERE e.segmentId = l.segmentId AND e.reportedWrong = 0 AND (e.markMedia = 1 OR e.verdict = 'Media'))
    AND NOT EXISTS (SELECT 1 FROM memory_events e WHERE e.id = l.eventId AND e.deleted = 1)"""

/*
 * Names four segment verdicts: kept, skippable, skipped or media.
 */
package app.garvimex.envsound

enum class SegmentVerdict {
    Keep,
    Skippable,
    Skipped,
    Media,
}

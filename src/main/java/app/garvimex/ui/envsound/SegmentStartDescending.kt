/*
 * Orders segments by startAt with later ones first, by comparing b against a.
 */
package app.garvimex.ui.envsound

import app.garvimex.envsound.SegmentSound

/** 录音列表按时间新优先。 */
private class SegmentStartDescending : Comparator<SegmentSound> {
    override fun compare(a: SegmentSound, b: SegmentSound) = b.startAt.compareTo(a.startAt)
}

package app.garvimex.ui.items

import app.garvimex.digest.MemoryEvent

/** Etkinlikleri başlangıç saatine göre sondan başa doğru sıralar. */
class MemoryEventsByStartDescending : Comparator<MemoryEvent> {
  override fun compare(a: MemoryEvent, b: MemoryEvent): Int {
    // Arguments are swapped so later starts sort first; equal starts compare equal.
    return compareValues(b.startAt, a.startAt)
  }
}

/*
 * Orders strings longest first; equal lengths compare as equal.
 */
package app.garvimex.push

internal class LengthDescendingComparator : Comparator<String> {
  override fun compare(left: String, right: String): Int = compareValues(right.length, left.length)
}

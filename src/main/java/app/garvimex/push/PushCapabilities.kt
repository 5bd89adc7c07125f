/*
 * Holds feature flags and the supported push formats; audio defaults to false.
 */
package app.garvimex.push

data class PushCapabilities(
  val records: Boolean,
  val incremental: Boolean,
  val folder: Boolean,
  val formats: Set<PushFormat>,
  val audio: Boolean = false
)

/*
 * Data record of one configured push channel; the last four properties have defaults, so callers
 * may omit them.
 */
package app.garvimex.push

data class PushChannel(
    val id: Long,
    val kind: PushKind,
    val name: String,
    val enabled: Boolean,
    val topics: Set<PushTopic>,
    val format: PushFormat,
    val summary: String,
    val memoryWithLines: Boolean = false,
    val subscription: PushSubscription = PushSubscription(),
    val useLinkedNutstore: Boolean = false,
    val plainValues: Map<String, String> = emptyMap(),
)

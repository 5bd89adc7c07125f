/*
 * Checks a subscription against the kind's capabilities before saving the channel, and turns a
 * rejection into a failed Result.
 */
package app.garvimex.push

internal suspend fun AndroidPushChannels.saveWithSubscriptionResult(
    subscription: PushSubscription,
    id: Long?,
    kind: PushKind,
    name: String,
    values: Map<String, String>,
    format: PushFormat,
    useLinkedNutstore: Boolean,
): Result<Long> {
    val safe = try {
        Subscriptions.tighten(subscription, capabilities(kind))
    } catch (e: IllegalArgumentException) {
        return Result.failure(PushFailure(e.message ?: "订阅配置不正确"))
    }
    // Topics and the lines flag come from the tightened copy, not the raw input, so the stored
    // fields agree with what tighten returned.
    return saveLocked(
        id,
        kind,
        name,
        values,
        Subscriptions.topics(safe),
        format,
        safe.lines != LinesMode.Off,
        safe,
        useLinkedNutstore,
    )
}

/*
 * Wraps AndroidPushChannels as a plain function from a channel id to its channel and values, so
 * callers depend only on the lookup.
 */
package app.garvimex.push

/** The channel lookup that [SubscriptionRuntime] resolves its runs through. */
internal fun subscriptionLookup(channels: AndroidPushChannels): (Long) -> Pair<PushChannel, Map<String, String>>? =
    AndroidPushChannelsResolver(channels)

private class AndroidPushChannelsResolver(
    private val delegate: AndroidPushChannels,
) : (Long) -> Pair<PushChannel, Map<String, String>>? {
    // Returns null whenever resolve does.
    override fun invoke(id: Long): Pair<PushChannel, Map<String, String>>? =
        delegate.resolve(id)
}

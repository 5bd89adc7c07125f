/*
 * Declares a suspending call that delivers a titled message with an optional link and topic.
 */
package app.garvimex.push

interface Notifier {
    suspend fun send(
        title: String,
        body: String,
        deepLink: String?,
        topic: PushTopic? = null,
    )
}

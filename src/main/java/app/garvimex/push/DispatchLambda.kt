/*
 * Fans a push message out to the enabled channels subscribed to its topic, launching one child
 * coroutine per channel and joining them all. Summary topics reach Markdown folder and Notion
 * channels as a subscription change rather than a direct delivery; a channel with both
 * subscriptions is still launched once.
 */
package app.garvimex.push

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/** Hands [message] to every enabled channel subscribed to its topic, one child job per channel. */
internal suspend fun CoroutineScope.dispatchToChannels(message: PushMessage, owner: AndroidPushChannels) =
  with(DispatchLambda(message, owner)) { invoke() }

internal class DispatchLambda(
  private val message: PushMessage,
  private val owner: AndroidPushChannels,
) {
  suspend operator fun CoroutineScope.invoke() {
    val summary = message.topic in setOf(PushTopic.DailyReview, PushTopic.SkillCard)
    val reminder = message.topic == PushTopic.TodoReminder
    owner.channels.value
      .filter { it.enabled && (summary && it.subscription.summaries || reminder && it.subscription.reminders) }
      .map { channel ->
        launch {
          try {
            if (summary && channel.kind in setOf(PushKind.MarkdownFolder, PushKind.Notion)) {
              owner.subscriptions.changed(channel, true)
            } else {
              owner.deliver(channel.id, message, false)
            }
          } catch (e: CancellationException) {
            // Cancellation is rethrown so cancelling the scope still stops every child; only
            // ordinary failures are swallowed.
            throw e
          } catch (e: Exception) {
            // A failing channel must not stop delivery to the others.
          }
        }
      }
      .joinAll()
  }
}

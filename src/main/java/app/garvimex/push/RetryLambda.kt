/*
 * Runs one retry of an outbox entry stored as JSON under its key, sending it again through the
 * owner and deciding whether it stays queued. A missing or unparsable entry is dropped, as is any
 * entry on attempt count three or more; a failed attempt below two rewrites the entry with the
 * returned snapshot, and everything else removes it.
 */
package app.garvimex.push

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Runs one retry of the outbox entry [job]; true keeps it for another try. */
internal suspend fun CoroutineScope.retryJob(attemptCount: Int, owner: AndroidPushChannels, job: String) =
  with(RetryLambda(attemptCount, owner, job)) { invoke() }

internal class RetryLambda(
  private val attemptCount: Int,
  private val owner: AndroidPushChannels,
  private val job: String,
) {
  // Returns whether the job stays in the outbox for another try.
  suspend operator fun CoroutineScope.invoke(): Boolean {
    if (attemptCount >= 3) {
      owner.outbox.edit().remove(job).commit()
      return false
    }
    val raw = owner.outbox.getString(job, null) ?: return false
    val fields = try {
      // Reading channelId here only makes an entry lacking it fail now and be dropped.
      JSONObject(raw).let { Triple(it, PushMessage.from(it.getJSONObject("message")), it.getBoolean("testing").also { _ -> it.getLong("channelId") }) }
    } catch (e: Exception) {
      if (e is CancellationException) throw e
      owner.outbox.edit().remove(job).commit()
      return false
    }
    val (child, message, testing) = fields
    return try {
      val attempt = owner.attempt(child.getLong("channelId"), message, testing)
      // For example, attemptCount 1 with a failed result keeps the entry, while attemptCount 2
      // drops it.
      val retry = attempt != null && attempt.result.isFailure && attemptCount < 2
      if (retry) {
        check(owner.outbox.edit().putString(job, child.put("message", attempt!!.snapshot.json()).toString()).commit())
      }
      if (!retry) owner.outbox.edit().remove(job).commit()
      retry
    } catch (e: Exception) {
      if (e is CancellationException) throw e
      if (attemptCount >= 2) owner.outbox.edit().remove(job).commit()
      attemptCount < 2
    }
  }
}

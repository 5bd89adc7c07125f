/*
 * Sends each notification to the device first, then forwards topic-tagged ones to external
 * channels, and rethrows a local failure only after dispatch.
 */
package app.garvimex.push

import app.garvimex.review.DailyReview
import java.util.concurrent.CancellationException

/** 把"推到本机"和"推到外部渠道"串在一起：本机的弹窗照旧，外部的交给 channels 分发。 */
class ChannelNotifier(private val local: Notifier, private val channels: AndroidPushChannels) : Notifier {
    /**
     * The public overload never passes a review.
     */
    override suspend fun send(title: String, body: String, deepLink: String?, topic: PushTopic?) =
        send(title, body, deepLink, topic, null)

    /** 复盘可以带着结构化数据一起来，外部渠道的标题和正文由它生成；本机出错时外部照推，最后再抛出。 */
    internal suspend fun send(title: String, body: String, deepLink: String?, topic: PushTopic?, remoteReview: DailyReview?) {
        var localError: Exception? = null
        try {
            local.send(title, body, deepLink, topic)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            localError = e
        }
        // Without a topic nothing goes to external channels; when a review's own title or
        // text-format body is non-null, it takes priority.
        if (topic != null) {
            val pushBody = remoteReview?.pushBody(PushFormat.Text) ?: body
            channels.dispatch(PushMessage(remoteReview?.pushTitle() ?: title, pushBody, topic, deepLink, System.currentTimeMillis(), remoteReview))
        }
        localError?.let { throw it }
    }
}

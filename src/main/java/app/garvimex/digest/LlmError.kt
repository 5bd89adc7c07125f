/*
 * Enumerates model failure kinds, each pairing a user-facing message with whether retrying may
 * succeed.
 */
package app.garvimex.digest

/** 大模型分类错误：统一这几类 + 一句人话 */
enum class LlmError(val human: String, val retryable: Boolean) {
    /**
     * Auth and Quota are the only non-retryable kinds.
     */
    Auth("大模型密钥无效或没开通", false),
    Quota("大模型余额不足或额度已用完", false),
    RateLimit("请求太频繁，请稍后再试", true),
    Network("网络连接失败，等待重试", true),
    Server("大模型服务暂时不可用，等待重试", true),
    Format("大模型返回的格式不对", true),
}

/*
 * Classifies transcription failures, each with a user-facing message and a flag for whether
 * retrying may help.
 */
package app.garvimex.transcribe

/**
 * Only Network, Timeout, Server, Interrupted and Storage set retryable; all others keep the false
 * default.
 */
enum class AsrError(val human: String, val retryable: Boolean = false) {
    Speakers("说话人分段失败，请重新下载分段模型或在人物与声纹中关闭多人分段"),
    ModelMissing("请在转写设置中下载所需的本地模型"),
    LocalEngine("本机识别失败，可改用 CPU 识别或重新下载模型"),
    Auth("密钥无效或未开通"),
    Network("网络连接失败，等待重试", retryable = true),
    Timeout("转写超时，等待重试", retryable = true),
    Server("服务暂时不可用，等待重试", retryable = true),
    Protocol("识别响应不完整或格式异常"),
    Audio("录音文件不可读取或解码失败"),
    Interrupted("任务中断，等待重试", retryable = true),
    Storage("本地存储失败，等待重试", retryable = true),
}

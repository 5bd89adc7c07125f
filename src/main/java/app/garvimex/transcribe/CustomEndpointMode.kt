/*
 * Two endpoint modes, each carrying a Chinese title and hint text.
 */
package app.garvimex.transcribe

/** 转写端点模式:自动匹配路径 / 完整请求地址。 */
enum class CustomEndpointMode(val title: String, val hint: String) {
    Auto("自动匹配路径", "填根地址或带 /v1 的地址，自动补 /audio/transcriptions；OpenAI 兼容的服务用它。"),
    Full("完整请求地址", "按填写的地址原样请求，一个路径都不补；非 OpenAI 兼容的服务用它。"),
}

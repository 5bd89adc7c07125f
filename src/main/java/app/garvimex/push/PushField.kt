package app.garvimex.push

/**
 * 通道设置里的一个字段；secret 为 true 时按密钥处理。
 */
data class PushField(val key: String, val label: String, val hint: String, val secret: Boolean)

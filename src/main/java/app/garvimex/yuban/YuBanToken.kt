/*
 * Checks a token locally: the value is trimmed (null becomes empty), then tested for empty, too
 * short and too long, and the first failing rule's message is returned. LENGTH plays no part in
 * these checks.
 */
package app.garvimex.yuban

/**
 * 令牌规则：校验常量与提示文案集中在这里。
 *
 * 前端只拦住“明显填错”的输入（不少于 12 位、不超过 200 位），鉴权正确性交给服务端。
 */
object YuBanToken {
    const val MIN_LENGTH = 12
    /** 令牌长度参考值，不强制。 */
    const val LENGTH = 48

    /** 用户可填写的最大令牌长度。 */
    const val MAX_LENGTH = 200

    /** 去首尾空白，得到要保存/使用的令牌原文。 */
    fun normalize(raw: String?): String = raw?.trim().orEmpty()

    /** 校验失败返回提示文案；合格返回 null。 */
    fun error(raw: String?): String? {
        val token = normalize(raw)
        return when {
            token.isEmpty() -> "请先填写煜办令牌"
            // Lengths are counted after trimming, so 11 characters padded with spaces still fail.
            token.length < MIN_LENGTH -> "令牌至少 $MIN_LENGTH 位，请检查是否复制完整"
            token.length > MAX_LENGTH -> "令牌过长，最多 $MAX_LENGTH 位（当前 ${token.length} 位）"
            else -> null
        }
    }

    /** [error] 为空即合格的便捷判断。 */
    fun isValid(raw: String?): Boolean = error(raw) == null
}

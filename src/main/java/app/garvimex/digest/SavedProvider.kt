package app.garvimex.digest

/** 方案库里的一条：服务商模板（自定义为 null）、地址、模型、是否存了密钥与余额查询设置。 */
data class SavedProvider(
    val id: String,
    val templateId: String?,
    val name: String,
    val baseUrl: String,
    val model: String,
    val hasKey: Boolean,
    val balanceUrl: String = "",
    val balancePath: String = "",
)

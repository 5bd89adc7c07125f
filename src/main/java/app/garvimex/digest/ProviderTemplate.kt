package app.garvimex.digest

/** 供应商模板：base_url、可选模型、余额查询模板及获取 key 的地址。 */
data class ProviderTemplate(
    val id: String,
    val name: String,
    val baseUrl: String,
    val models: List<String>,
    val balance: BalanceTemplate?,
    val keyUrl: String?,
    val note: String? = null,
)

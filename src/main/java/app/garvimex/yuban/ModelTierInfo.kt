package app.garvimex.yuban

/** 模型档位实况：档位名 → 当下配到的供应商/模型。 */
data class ModelTierInfo(
    val tier: String,
    val label: String,
    val provider: String,
    val model: String,
    val available: Boolean,
    val via: String,
) {
    /** 列表行文案：供应商 · 模型，哪段空白省哪段。 */
    val summary: String get() = listOf(provider, model).filter { it.isNotBlank() }.joinToString(" · ")

    /** 通道的人话译名；未知通道原样透出，空白时显示"未知通道"。 */
    val viaLabel: String get() = when (via) {
        "korea-relay" -> "韩国中转"
        "local" -> "本机"
        else -> via.ifBlank { "未知通道" }
    }
}

package app.garvimex.digest

/** 模型检测项。 */
data class ModelCheckItem(val feature: String, val ok: Boolean?, val detail: String)

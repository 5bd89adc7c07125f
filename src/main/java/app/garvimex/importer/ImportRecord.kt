/*
 * Holds one imported audio file as the app uses it, with a typed kind and status, its generated
 * card, its segment ids and whether it was split by channel.
 */
package app.garvimex.importer

data class ImportRecord(
    val id: Long,
    val fileName: String,
    val kind: ImportKind,
    val startAt: Long,
    val endAt: Long,
    val status: ImportRecordStatus,
    val error: String?,
    /** 生成的知识卡片 id */
    val cardId: Long?,
    /** 该记录的段落 id */
    val segmentIds: List<Long>,
    /** 是否按通道分离 */
    val byChannel: Boolean,
)

package app.garvimex.importer

/** 导入转写 / 总结的状态。 */
enum class ImportRecordStatus {
    /**
     * Initial state; the row default and every reset return here.
     */
    Transcribing,  // 转写中
    Summarizing,   // 总结中
    Done,          // 完成
    Failed,        // 失败
}

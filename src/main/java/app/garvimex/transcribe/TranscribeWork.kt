package app.garvimex.transcribe

/** 整理前是否跳过转写的原因；null 表示不跳过。本地转写不看网络条件。 */
internal fun digestTranscribeSkip(
    local: Boolean, wifiOnly: Boolean, unmetered: Boolean,
    deviceAllows: Boolean, pendingMillis: Long,
): String? = when {
    // The network reason is checked first, so it is reported even when nothing is pending.
    !local && wifiOnly && !unmetered -> "只在 WiFi 下转写，当前不是不计流量的网络"
    pendingMillis <= 0 -> "没有待转写片段"
    !deviceAllows -> "电量低或手机偏热"
    else -> null
}

/**
 * 按模式执行流水阶段：digest 模式有跳过原因时不转写，其余情况都转写；
 * full / digest / timed / review 模式随后整理。
 */
internal suspend fun runPipelineStages(
    mode: String?,
    skip: String?,
    transcribe: suspend () -> Unit,
    organize: suspend () -> Unit,
) {
    // A skip reason only blocks transcription in digest mode, and digest still organizes
    // afterwards.
    if (mode != "digest" || skip == null) transcribe()
    // Modes "transcribe", "realtime" and null transcribe but never organize.
    if (mode in setOf("full", "digest", "timed", "review")) organize()
}

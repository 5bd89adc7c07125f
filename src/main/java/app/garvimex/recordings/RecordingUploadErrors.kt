package app.garvimex.recordings

/** Maps Jianguoyun upload failures to Chinese status messages. */
object RecordingUploadErrors {
    /** Return the short, actionable message for an unsuccessful upload response. */
    fun status(code: Int, body: String = ""): String = when {
        code == 401 -> "坚果云账号或应用密码不对"
        // Checked before 403, so a 403 whose body mentions quota or traffic shows the quota
        // message; 401 still wins.
        code == 507 || body.contains("流量") || body.contains("quota", ignoreCase = true) || body.contains("traffic", ignoreCase = true) -> "坚果云本月上传流量用完了"
        code == 403 -> "坚果云拒绝访问，请检查文件夹权限"
        code == 429 || code == 503 -> "坚果云暂时限流，稍后自动重试"
        code == 413 -> "录音文件太大，超过坚果云单文件限制"
        code in 300..399 -> "坚果云地址要求跳转，请检查通道地址"
        else -> "录音上传失败（HTTP $code），稍后自动重试"
    }
}

package app.garvimex.update

/**
 * One available update as the UI and the notification show it. [downloadBytes] is the size of
 * what gets downloaded: the patch when [incremental], else the full package.
 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val notes: String,
    val downloadBytes: Long,
    val incremental: Boolean,
    val preview: Boolean,
)

/*
 * Holds backup settings; currently only a server endpoint with a built-in default.
 */
package app.garvimex.backup

data class BackupConfig(
    val endpoint: String = "https://dav.jianguoyun.com/dav/",
)

/*
 * Three states describing whether the chosen local backup folder is usable.
 */
package app.garvimex.backup

enum class LocalFolderAccess {
    Ok,
    NeedsReauthorize,
    Unsupported,
}

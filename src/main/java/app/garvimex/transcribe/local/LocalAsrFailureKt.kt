/*
 * Loads local audio only from within the app's files or cache directory. A null path or a path
 * outside those directories fails the requirement checks, and a missing file throws
 * MissingLocalAudioException before decoding starts.
 */
@file:JvmName("LocalAsrFailureKt")

package app.garvimex.transcribe.local

import java.io.File

internal suspend fun readLocalAudio(
    path: String?,
    filesDir: File,
    cacheDir: File,
    decode: suspend (File) -> ShortArray,
): ShortArray {
    val file = File(requireNotNull(path)).canonicalFile
    // The trailing slash stops sibling directories that share the same prefix from passing the
    // check.
    require(
        file.path.startsWith("${filesDir.canonicalPath}/") ||
            file.path.startsWith("${cacheDir.canonicalPath}/")
    )
    if (!file.exists()) throw MissingLocalAudioException()
    return decode(file)
}

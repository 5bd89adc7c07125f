/*
 * Classifies relative paths as valid backup volume names and derives the name used to keep a
 * previous version.
 */
@file:JvmName("VolumeStoreKt")

package app.garvimex.backup

fun volumePath(path: String) = historyPath(path) || objectPath(path) || legacyVolumePath(path)

fun objectPath(path: String) =
    path.matches(Regex("objects/[a-f0-9]{64}[.]bin"))

fun historyPath(path: String) =
    path.matches(Regex("history/garvimex-point-[0-9]{13,16}-[0-9]{1,16}-[a-f0-9]{12}-[ep][.]json"))

fun legacyVolumePath(path: String) =
    path in setOf("garvimex-state.zip", "garvimex-state.zip.enc") ||
        path.matches(Regex("days/garvimex-day-\\d{4}-\\d{2}-\\d{2}[.]zip([.]enc)?")) ||
        path.matches(Regex("features/[a-f0-9]{64}[.]bin([.]enc)?")) ||
        path.matches(Regex("features/garvimex-features-\\d{4}-\\d{2}-\\d{2}[.]zip([.]enc)?")) ||
        path.matches(Regex("(days|features)/[.]previous-[a-f0-9]{64}[.](zip|bin)([.]enc)?"))

fun previousPath(path: String, hash: String): String {
    require(hash.matches(Regex("")))
    // For features/abc.bin.enc the suffix is bin.enc, giving features/.previous-<hash>.bin.enc.
    val suffix = "${path.substringAfterLast('/').substringAfter('.')}"
    return "${path.substringBefore('/')}/.previous-$hash.$suffix"
}

/*
 * Turns update-manifest JSON into a checked, immutable value and answers which download fits the
 * installed build. parse rejects any missing or malformed field by throwing. It reads the APK
 * asset either from flat top-level fields or from a nested object, and reads up to five patches
 * keyed by source hash. patchFor picks the patch whose source hash matches the installed APK, and
 * info turns that choice into UpdateInfo. json writes the manifest back out, leaving previewSource
 * out.
 */
package app.garvimex.update

import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val notes: String,
    val apk: UpdateAsset,
    val patches: List<UpdatePatch>,
    val previewSource: Boolean = false,
    val publishedAt: String = "",
) {
    /**
     * Preview status comes from the name alone, not from previewSource; "2.4.0-preview.3" is a
     * preview and "2.4.0" is not.
     */
    val preview: Boolean get() = "-preview." in versionName

    /**
     * Equal codes return false, so a reinstall of the same build is never offered.
     */
    fun newerThan(installed: Long): Boolean = versionCode > installed

    /**
     * A null hash matches no patch, so the full APK is used.
     */
    fun patchFor(sha256: String?): UpdatePatch? =
        patches.firstOrNull { it.fromSha256.equals(sha256, ignoreCase = true) }

    /**
     * The download size is the patch asset's size when a patch applies, otherwise the full APK's
     * size.
     */
    fun info(patch: UpdatePatch?): UpdateInfo =
        UpdateInfo(
            versionCode = versionCode,
            versionName = versionName,
            notes = notes,
            downloadBytes = (patch?.asset ?: apk).size,
            incremental = patch != null,
            preview = preview,
        )

    fun json(): String =
        JSONObject()
            .put("versionCode", versionCode)
            .put("versionName", versionName)
            .put("notes", notes)
            .put("publishedAt", publishedAt)
            .put("apkUrl", apk.url.orEmpty())
            .put("apk", apk.json())
            .put("patches", JSONArray().apply {
                patches.forEach { patch ->
                    put(patch.asset.json().put("fromSha256", patch.fromSha256))
                }
            })
            .toString()

    companion object {
        private val lower = Regex("[0-9a-f]{64}")
        private val version = Regex("[0-9]+(?:\\.[0-9]+)+(?:-preview\\.[0-9]+)?")
        private val file = Regex("[A-Za-z0-9][A-Za-z0-9._-]*")

        fun parse(text: String): UpdateManifest {
            val root = JSONObject(text)
            val code = integer(root, "versionCode")
            // Capping at Int.MAX_VALUE makes the later toInt() lossless.
            require(code in 1..Int.MAX_VALUE)
            val name = string(root, "versionName")
            // The name needs at least two numeric parts plus an optional "-preview.N"; "1.2" and
            // "1.2.3-preview.4" pass, but "1" fails.
            require(version.matches(name))
            val notes = string(root, "notes")
            // Accept either flat top-level apk fields or a nested "apk" object.
            val apk = if (root.has("apkUrl") && !root.has("apk")) {
                flatAsset(root)
            } else {
                // When both "apkUrl" and "apk" exist, the nested object wins; when neither exists,
                // getJSONObject throws.
                asset(root.getJSONObject("apk"))
            }
            val arr = root.optJSONArray("patches") ?: JSONArray()
            require(arr.length() <= 5)
            val patches = (0 until arr.length()).map { index ->
                val item = arr.getJSONObject(index)
                UpdatePatch(hash(item, "fromSha256"), asset(item))
            }
            // Hashes are already lowercased, so two source hashes that differ only in case count
            // as duplicates and are rejected.
            require(patches.map { it.fromSha256 }.distinct().size == patches.size)
            return UpdateManifest(code.toInt(), name, notes, apk, patches, publishedAt = root.optString("publishedAt", ""))
        }

        private fun flatAsset(root: JSONObject): UpdateAsset {
            val url = string(root, "apkUrl")
            require(url.startsWith("http://") || url.startsWith("https://")) { "invalid_apkUrl" }
            // A URL ending in "/dl/app.apk?t=1" gives the fallback name "app.apk".
            val fallback = url.substringBefore('?').substringAfterLast('/')
            val name = root.optString("file", fallback).ifBlank { fallback }
            require(name.length <= 180 && file.matches(name) && ".." !in name)
            val size = integer(root, "size")
            // Sizes run from 1 to 2^61 − 1, so zero-byte assets are rejected.
            require(size in 1 until (1L shl 61))
            return UpdateAsset(name, hash(root, "sha256"), size, url)
        }

        // A missing key throws from get; a present non-string value fails with "invalid_<key>".
        private fun string(root: JSONObject, key: String): String =
            root.get(key) as? String ?: error("invalid_$key")

        // Only whole JSON numbers are accepted; a value such as 3.0 or "3" is rejected.
        private fun integer(root: JSONObject, key: String): Long = when (val value = root.get(key)) {
            is Int -> value.toLong()
            is Long -> value
            else -> error("invalid_$key")
        }

        private fun hash(root: JSONObject, key: String): String {
            // Uppercase hex input is accepted here and stored lowercase.
            val value = string(root, key).lowercase(Locale.ROOT)
            require(lower.matches(value))
            return value
        }

        private fun asset(root: JSONObject): UpdateAsset {
            val name = string(root, "file")
            require(name.length <= 180 && file.matches(name) && ".." !in name)
            val size = integer(root, "size")
            require(size in 1 until (1L shl 61))
            // The URL is kept only when it starts with "http"; otherwise it is null.
            return UpdateAsset(name, hash(root, "sha256"), size, root.optString("url").takeIf { it.startsWith("http") })
        }
    }
}

/*
 * Holds one update file's name, digest, size and optional URL; json writes a null URL as empty.
 */
package app.garvimex.update

import org.json.JSONObject

data class UpdateAsset(val file: String, val sha256: String, val size: Long, val url: String? = null) {
    fun json(): JSONObject = JSONObject().put("file", file).put("sha256", sha256).put("size", size).put("url", url ?: "")
}

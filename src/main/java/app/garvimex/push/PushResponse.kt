/*
 * Carries a response's code, body and ETag; json() parses the body as an object.
 */
package app.garvimex.push

import org.json.JSONObject

data class PushResponse(val code: Int, val text: String, val etag: String?) {
    @Throws(PushFailure::class)
    fun json() = responseJson { JSONObject(text) }
}

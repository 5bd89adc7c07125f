package app.garvimex.yuban

import java.io.IOException

/** Attachment failure carrying an optional status code so callers can branch on it
 *  rather than parsing the message. */
internal class AttachmentFailure(message: String, val code: Int? = null) : IOException(message)

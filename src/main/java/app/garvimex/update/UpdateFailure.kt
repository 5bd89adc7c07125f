/*
 * Carries a human text alongside the reason, which becomes the IOException message.
 */
package app.garvimex.update

import java.io.IOException

class UpdateFailure(val human: String, val reason: String) : IOException(reason)

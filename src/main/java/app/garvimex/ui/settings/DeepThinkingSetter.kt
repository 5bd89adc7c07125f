/*
 * Exposes the given settings' setDeepThinking as a bound function reference.
 */
package app.garvimex.ui.settings

import app.garvimex.digest.AndroidDigestSettings

fun deepThinkingSetter(settings: AndroidDigestSettings) = settings::setDeepThinking

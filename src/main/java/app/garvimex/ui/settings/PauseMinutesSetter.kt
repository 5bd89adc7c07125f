/*
 * Exposes the given settings' setPauseMinutes as a bound function reference.
 */
package app.garvimex.ui.settings

import app.garvimex.digest.AndroidDigestSettings

fun pauseMinutesSetter(settings: AndroidDigestSettings) = settings::setPauseMinutes

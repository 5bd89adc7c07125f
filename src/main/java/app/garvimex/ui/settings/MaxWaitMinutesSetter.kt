/*
 * Exposes the given settings' setMaxWaitMinutes as a bound function reference.
 */
package app.garvimex.ui.settings

import app.garvimex.digest.AndroidDigestSettings

fun maxWaitMinutesSetter(settings: AndroidDigestSettings) = settings::setMaxWaitMinutes

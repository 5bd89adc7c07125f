/*
 * Exposes the settings' fetchModels as a bound suspend function that takes two strings and returns
 * RemoteModels.
 */
package app.garvimex.ui.today

import app.garvimex.digest.AndroidDigestSettings
import app.garvimex.transcribe.RemoteModels

internal fun modelCardFetchModelsRef(
    settings: AndroidDigestSettings,
): suspend (String, String) -> RemoteModels {
    return settings::fetchModels
}

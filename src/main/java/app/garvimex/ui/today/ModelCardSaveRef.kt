/*
 * Returns the settings' saveCustomAll, bound to this instance, as a three-string callback.
 */
package app.garvimex.ui.today

import app.garvimex.digest.AndroidDigestSettings

internal fun modelCardSaveRef(
    settings: AndroidDigestSettings,
): (String, String, String) -> Unit {
    return settings::saveCustomAll
}

/*
 * Checks the models through Android digest settings, stores the Result for the model card, then
 * clears its testing flag.
 */
package app.garvimex.ui.today

import androidx.compose.runtime.MutableState
import app.garvimex.digest.AndroidDigestSettings
import app.garvimex.digest.DigestSettings
import app.garvimex.digest.ModelCheckItem

internal suspend fun modelCardCheckJob(
    settings: DigestSettings,
    result: MutableState<Result<List<ModelCheckItem>>?>,
    testing: MutableState<Boolean>,
) {
    // The settings must be AndroidDigestSettings, or the cast throws.
    setModelCardResult(result, (settings as AndroidDigestSettings).check())
    setModelCardTesting(testing, false)
}

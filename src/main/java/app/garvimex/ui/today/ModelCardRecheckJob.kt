/*
 * Runs the model check through the general DigestSettings interface with no cast, storing the
 * Result before clearing the testing flag.
 */
package app.garvimex.ui.today

import androidx.compose.runtime.MutableState
import app.garvimex.digest.DigestSettings
import app.garvimex.digest.ModelCheckItem

internal suspend fun modelCardRecheckJob(
    settings: DigestSettings,
    result: MutableState<Result<List<ModelCheckItem>>?>,
    testing: MutableState<Boolean>,
) {
    setModelCardResult(result, settings.check())
    setModelCardTesting(testing, false)
}

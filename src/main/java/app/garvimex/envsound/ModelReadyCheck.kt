package app.garvimex.envsound

import kotlinx.coroutines.CoroutineScope

/** Refreshes the model's status and downloads the model if it is enabled in settings. */
internal class ModelReadyCheck(
    private val model: EnvSoundModel,
    private val repo: LocalEnvSoundRepository,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Status is refreshed before settings are read, so it happens even when disabled.
        model.checkReady()
        // Reads the setting once; enabling it later does not download here.
        if (repo.settings.value.enabled) repo.downloadModel()
    }
}

/*
 * Exposes the model's download call as a parameterless suspend function.
 */
package app.garvimex.envsound

internal class ModelDownload(private val receiver: EnvSoundModel) : suspend () -> Unit {
    override suspend fun invoke() = receiver.download()
}

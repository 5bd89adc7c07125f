/*
 * Records a clip from the shared capture source, enrolls it for one person, and sets a note with
 * the result. Elapsed seconds update the counter while recording. Cancellation is rethrown and
 * other exceptions become a note.
 */
package app.garvimex.ui.voiceprint

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.garvimex.AppGraph
import app.garvimex.voiceprint.VoiceprintPerson
import app.garvimex.voiceprint.VoiceprintRecorder
import app.garvimex.voiceprint.VoiceprintRepository

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job

internal suspend fun recordPersonVoice(
    repo: VoiceprintRepository,
    person: VoiceprintPerson,
    seconds: MutableIntState,
    me: Boolean,
    passageIndex: MutableState<Int>,
    note: MutableState<String?>,
    recording: MutableState<Job?>,
) {
    try {
        val clip = VoiceprintRecorder.record(AppGraph.capture) { seconds.intValue = it }
        repo.enrollPerson(person.id, clip).onSuccess {
            if (me) {
                passageIndex.value = passageIndex.value + 1
                // The index itself keeps growing and only its remainder picks the message: with 3
                // passages, index 3 gives 0 (all done) and index 4 gives 1.
                val count = passageIndex.value % READ_PASSAGES.size
                note.value = if (count == 0) "三段都录好了，认你会更准" else "这段录好了，接着读下一段"
            } else {
                note.value = "已保存${person.name}的声音"
            }
        }.onFailure { note.value = "没录到足够的说话声，再试一次" }
    } catch (e: CancellationException) {
        // Cancellation must propagate to the coroutine.
        throw e
    } catch (_: Exception) {
        note.value = "录音没完成，请检查麦克风是否被占用"
    } finally {
        // Runs after success, failure and cancellation alike, so the job state reads null after
        // any exit.
        recording.value = null
    }
}

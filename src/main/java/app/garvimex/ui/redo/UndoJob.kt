/*
 * Asks the service to undo the job by its id; only on failure does it write the error message, or
 * a fallback, into undoMsg.
 */
package app.garvimex.ui.redo

import androidx.compose.runtime.MutableState

import app.garvimex.redo.RedoJob
import app.garvimex.redo.RedoService

suspend fun undoJob(repo: RedoService, job: RedoJob, undoMsg: MutableState<String>) { val r = repo.undo(job.id); if (r.isFailure) undoMsg.value = r.exceptionOrNull()?.message ?: "撤销失败" }

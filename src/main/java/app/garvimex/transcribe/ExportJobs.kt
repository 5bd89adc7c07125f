package app.garvimex.transcribe

import kotlinx.coroutines.flow.StateFlow

/**
 * Registry of export jobs: observable list, start by request, cancel and
 * dismiss by id.
 */
interface ExportJobs {
    /**
     * Observable snapshot of all jobs; a new list is emitted on each change.
     */
    val jobs: StateFlow<List<ExportJob>>
    fun start(request: ExportRequest): String
    fun cancel(id: String)
    fun dismiss(id: String)
}

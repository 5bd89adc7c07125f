package app.garvimex.scan

import java.io.File

interface ScanRepository {
    /**
     * Callers branch on Done or Failed.
     */
    suspend fun recognize(image: File): ScanRecognizeResult

    suspend fun save(
        result: ScanResult,
        saveMemory: Boolean,
        addTodos: Boolean,
        image: File,
        model: String,
    ): Int
}

/*
 * Recognition outcome: Done holds the parsed result and model name, Failed a message and a
 * visual-unsupported flag.
 */
package app.garvimex.scan

sealed interface ScanRecognizeResult {
    data class Done(val result: ScanResult, val model: String) : ScanRecognizeResult
    data class Failed(
        val message: String,
        val visualUnsupported: Boolean = false,
    ) : ScanRecognizeResult
}

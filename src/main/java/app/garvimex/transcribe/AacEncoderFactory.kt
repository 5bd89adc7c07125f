/*
 * Function object that builds a new ExportAacEncoder for each given output file.
 */
package app.garvimex.transcribe

import java.io.File

internal object AacEncoderFactory : (File) -> ExportAacEncoder {
    override fun invoke(output: File): ExportAacEncoder = ExportAacEncoder(output)
}

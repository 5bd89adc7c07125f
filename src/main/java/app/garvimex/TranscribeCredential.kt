/*
 * Exposes the transcribe settings' credential as a supplier, read again on every call.
 */
package app.garvimex

import app.garvimex.transcribe.AndroidTranscribeSettings

fun transcribeCredential(settings: AndroidTranscribeSettings): () -> String = settings::credential

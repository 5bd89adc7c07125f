/*
 * Signals that the local audio to transcribe is absent.
 */
package app.garvimex.transcribe.local

import java.io.IOException

class MissingLocalAudioException : IOException()

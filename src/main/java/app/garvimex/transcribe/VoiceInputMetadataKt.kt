/*
 * Exposes a line entity's stored voice-input JSON as parsed VoiceInputMeta.
 */
package app.garvimex.transcribe

import app.garvimex.data.TranscriptLineEntity

fun TranscriptLineEntity.voiceInputMeta(): VoiceInputMeta? = VoiceInputMetadata.read(voiceInputJson)

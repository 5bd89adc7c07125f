/*
 * Transcription sources with display titles; Local lifts every network requirement.
 */
package app.garvimex.transcribe

enum class TranscribeSource(val title: String) {
    Doubao("豆包"),
    Local("本地"),
    Custom("自定义"),
}

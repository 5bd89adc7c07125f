package app.garvimex.transcribe

import kotlinx.coroutines.flow.StateFlow

/** 热词：用户自己维护的词表，加上从声纹人物名里自动带上的词。 */
interface HotwordSettings {
    /** The user's own words, in the order added. */
    val words: StateFlow<List<String>>

    /** Read-only words taken from the voiceprint people. */
    val automatic: StateFlow<List<String>>

    fun setWords(words: List<String>)
}

/*
 * Rewrites transcribed sentences so that runs of Han characters which sound like a hotword become
 * that hotword. Hotwords of two or more characters are indexed under each reading of their first
 * character, and the index is rebuilt only when the hotword list changes. Each sentence is then
 * scanned left to right, taking the longest hotword whose every character shares a reading with
 * the text at that position. Both the index and the per-character reading cache are shared mutable
 * state, which is why correct is synchronized.
 */
package app.garvimex.transcribe.local

import app.garvimex.transcribe.AsrResult
import app.garvimex.transcribe.AsrSentence

class HomophoneCorrector(private val lexicon: HomophoneLexicon) {
    data class Correction(val result: AsrResult, val replacements: Int)

    private var byFirstSound: Map<String, List<Word>> = emptyMap()
    private var previousWords: List<String>? = null
    private val characterCache = HashMap<Int, Set<String>>()

    @Synchronized
    fun correct(result: AsrResult, hotwords: List<String>): Correction {
        // List equality is order-sensitive, so the same hotwords given in a different order also
        // trigger a rebuild.
        if (previousWords != hotwords) {
            byFirstSound = hotwords.distinct()
                .mapNotNull { text ->
                    val codes = text.codePoints().toArray()
                    // Single-character hotwords are never indexed.
                    if (codes.size < 2) return@mapNotNull null
                    val sounds = codes.map(::readingsFor)
                    // Any hotword containing a character without readings, such as a Latin letter,
                    // is dropped.
                    if (sounds.any(Set<String>::isEmpty)) null else Word(text, sounds)
                }
                .flatMap { word -> word.sounds.first().map { it to word } }
                .groupBy({ it.first }, { it.second })
                .mapValues { (_, words) -> words.sortedByDescending { it.sounds.size } }
            // A copy is kept so that later changes to the caller's list cannot make the next
            // comparison pass falsely.
            previousWords = hotwords.toList()
        }

        var replacements = 0
        val corrected = result.sentences.map { sentence ->
            val codes = sentence.text.codePoints().toArray()
            val readings = codes.map(::readingsFor)
            val output = StringBuilder()
            var index = 0
            while (index < codes.size) {
                // Hotwords whose every syllable shares a reading with the text at this position
                val candidates = readings[index]
                    .flatMap { byFirstSound.getOrDefault(it, emptyList()) }
                    .distinct()
                    .filter { word ->
                        index + word.sounds.size <= codes.size &&
                            word.sounds.indices.all { offset ->
                                val target = word.sounds[offset]
                                target.isNotEmpty() &&
                                    target.any { it in readings[index + offset] }
                            }
                    }
                // For example, if a two-character hotword and a three-character hotword both match
                // here, maxLength is 3 and only the three-character one is considered.
                val maxLength = candidates.maxOfOrNull { it.sounds.size }
                if (maxLength == null) {
                    output.appendCodePoint(codes[index])
                    index++
                    continue
                }
                val source = String(codes, index, maxLength)
                // Two different hotwords of the same longest length give null, so the source text
                // is kept unchanged.
                val target = candidates
                    .filter { it.sounds.size == maxLength }
                    .singleOrNull()
                    ?.text
                // A matched span that is already a common word is never replaced.
                if (target != null && target != source && source !in lexicon.commonWords) {
                    output.append(target)
                    replacements++
                } else {
                    output.append(source)
                }
                // The span is consumed even when it is not replaced, so its characters cannot
                // start another match.
                index += maxLength
            }
            val rebuilt = output.toString()
            // The first pre-correction text is preserved in originalText across repeated
            // corrections.
            if (rebuilt == sentence.text) sentence
            else sentence.copy(text = rebuilt, originalText = sentence.originalText ?: sentence.text)
        }
        return Correction(result.copy(sentences = corrected), replacements)
    }

    /**
     * Non-Han code points cache an empty set, so they can neither start a match nor sit inside
     * one.
     */
    private fun readingsFor(codePoint: Int): Set<String> = characterCache.getOrPut(codePoint) {
        if (Character.UnicodeScript.of(codePoint) != Character.UnicodeScript.HAN) setOf()
        else lexicon.readings(codePoint)
    }

    private data class Word(val text: String, val sounds: List<Set<String>>)
}

/*
 * Supplies per-character readings and a set of common words. Readings from an asset file take
 * precedence over readings from the Pinyin library. A single instance is loaded lazily from assets
 * and shared process-wide through double-checked locking.
 */
package app.garvimex.transcribe.local

import android.content.Context
import com.github.promeg.pinyinhelper.Pinyin

class HomophoneLexicon(
    val commonWords: Set<String>,
    private val extraReadings: Map<Int, Set<String>>
) {
    fun readings(codePoint: Int): Set<String> {
        extraReadings[codePoint]?.let { return it }
        // Only code points that fit in one char reach the library, so supplementary characters get
        // an empty set unless an override exists.
        return if (codePoint <= Char.MAX_VALUE.code && Pinyin.isChinese(codePoint.toChar())) {
            setOf(Pinyin.toPinyin(codePoint.toChar()).replace('\u00dc', 'V'))
        } else setOf()
    }

    companion object {
        @Volatile private var cached: HomophoneLexicon? = null

        fun load(context: Context): HomophoneLexicon {
            cached?.let { return it }
            return synchronized(this) {
                cached ?: run {
                    val words = context.assets.open("homophones/common-words.txt")
                        .bufferedReader().use { it.readLines().toSet() }
                    // Each line holds a character, then a space, then comma-separated readings. If
                    // a character appears on more than one line, the last line wins.
                    val readings = context.assets.open("homophones/readings.txt")
                        .bufferedReader().useLines { lines ->
                            lines.associate { line ->
                                line.codePointAt(0) to line.substringAfter(' ').split(',').toSet()
                            }
                        }
                    HomophoneLexicon(words, readings).also { cached = it }
                }
            }
        }
    }
}

package app.garvimex.capture

import kotlin.math.abs

/**
 * Reads an input box, its chat context and a title bar label from the OCR
 * lines of a screen frame.
 */
object VoiceInputOcr {

    private val PROMPT = Regex("")
    private val CODEX_PLACEHOLDER = Regex("")
    private const val CODE = ""

    private val UNREAD_PREFIX = Regex("")
    private val CHAT_TIME = Regex("")

    val CHAT: Set<String> = setOf(
        "com.tencent.mm", "com.openai.chatgpt",
        "com.google.android.apps.bard", "com.google.android.googlequicksearchbox",
        "com.twitter.android",
    )
    val TERMINAL = setOf("com.netease.uuremote", "com.termux")
    val AI: Set<String> = setOf(
        "com.openai.chatgpt", "com.google.android.apps.bard",
        "com.google.android.googlequicksearchbox",
    )
    val TITLED: Set<String> = setOf("com.tencent.mm")

    val GROUP = Regex("")

    /**
     * The input box of a frame with its context, filtered and reshaped by app
     * package: terminals need a real prompt, chat apps get their history as
     * speaker-tagged runs, and only titled apps keep the title.
     */
    fun extract(source: List<OcrLine>, layout: OcrLayout, pkg: String): OcrInput? {
        return extract(source, layout, pkg in TERMINAL)?.let { input ->
            if (pkg in TERMINAL && (!input.prompt || terminalPlaceholder(input.text))) {
                null
            } else if (pkg in CHAT) {
                val imeTop = layout.imeTop?.takeIf {
                    it <= layout.height && layout.contentTop + 1 <= it
                } ?: (layout.height * 0.6).toInt()
                val bodyBottom = source
                    .filter { line ->
                        VoiceInputChrome.keep(line.text) &&
                            VoiceInputOcr.joinLines(listOf(line.text.trim())) in input.text &&
                            line.bottom <= imeTop
                    }
                    .minOfOrNull { it.top } ?: imeTop
                val title = input.title?.takeIf { pkg in TITLED }
                input.copy(
                    lines = chatContext(
                        source.filter { line ->
                            line.top >= titleBarBottom(layout) &&
                                line.bottom <= bodyBottom &&
                                VoiceInputChrome.keep(line.text)
                        }.sortedWith(compareBy({ it.top }, { it.left })),
                        layout.width,
                        pkg,
                        title,
                    ).takeLast(20),
                    title = title,
                )
            } else {
                input.copy(title = input.title.takeIf { pkg in TITLED })
            }
        }
    }

    fun chatContext(
        lines: List<OcrLine>, width: Int, pkg: String, title: String?,
    ): List<String> {
        val chatTitle = title?.takeIf { pkg in TITLED && !GROUP.containsMatchIn(it) }
        return sided(lines.sortedWith(compareBy({ it.top }, { it.left })), width, pkg)
            .map { line ->
                if (chatTitle != null && line.startsWith("")) {
                    chatTitle + line.removePrefix("")
                } else {
                    line
                }
            }
    }

    fun extract(
        source: List<OcrLine>, layout: OcrLayout, rejectTerminalPlaceholder: Boolean = false,
    ): OcrInput? {
        if (layout.width <= 0 || layout.height <= 0) return null
        val imeTop = layout.imeTop?.takeIf {
            it <= layout.height && layout.contentTop + 1 <= it
        } ?: (layout.height * 0.6).toInt()
        val bodyBottom = minOf(imeTop, layout.contentBottom)
        val lines = source
            .filter { line ->
                line.left >= 0 &&
                    line.right <= layout.width &&
                    line.right > line.left &&
                    line.top >= layout.contentTop &&
                    line.bottom <= bodyBottom &&
                    line.bottom > line.top &&
                    VoiceInputChrome.keep(line.text)
            }
            .sortedWith(compareBy({ it.top }, { it.left }))
        val prompt = lines.filter {
            it.top >= imeTop - layout.height * 2 / 5 && PROMPT.containsMatchIn(it.text.trim())
        }.maxByOrNull { it.bottom }
        if (prompt != null) {
            if (rejectTerminalPlaceholder &&
                terminalPlaceholder(prompt.text.trim().replaceFirst(PROMPT, ""))
            ) return null
            val input = joinLines(
                lines
                    .filter { it.block == prompt.block && it.top >= prompt.top }
                    .sortedBy { it.top }
                    .map { it.text.trim() },
            ).replaceFirst(PROMPT, "").trim()
            if (input.isNotBlank()) {
                val above = lines.filter { it.bottom <= prompt.top }
                return OcrInput(
                    text = input.take(8_000),
                    lines = above.filter { it.top >= titleBarBottom(layout) }
                        .map { it.text.trim() }.takeLast(20),
                    title = title(above, layout),
                    prompt = true,
                )
            }
        }
        // No prompt line: the input is the lowest line plus the lines stacked right above it.
        val input = lines.maxByOrNull { it.bottom } ?: return null
        val inputHeight = input.bottom - input.top
        if (bodyBottom - input.bottom > maxOf(inputHeight * 3, layout.height / 20)) return null
        val grouped = mutableListOf(input)
        for (line in lines.filter { it !== input }.asReversed()) {
            val nearest = grouped.minBy { it.top }
            val gap = nearest.top - line.bottom
            val verticallyAdjacent = line.left < nearest.right && line.right > nearest.left
            val nearEnough = gap <= maxOf(inputHeight, line.bottom - line.top) * 0.65
            if (verticallyAdjacent && nearEnough &&
                (line.block == input.block || gap >= 0) &&
                input.bottom - line.top <= layout.height / 4
            ) {
                grouped.add(line)
            } else if (line.bottom <= nearest.top) {
                break
            }
        }
        val top = grouped.minOf { it.top }
        val above = lines.filter { it.bottom <= top && it !in grouped }
        return OcrInput(
            text = joinLines(
                grouped.sortedWith(compareBy({ it.top }, { it.left }))
                    .map { it.text.trim() },
            ).take(8_000),
            lines = above.filter { it.top >= titleBarBottom(layout) }
                .map { it.text.trim() }.takeLast(20),
            title = title(above, layout),
        )
    }

    fun titleBarBottom(layout: OcrLayout): Int =
        layout.contentTop +
            minOf(layout.width * 0.12, layout.height * 0.08)
                .toInt()

    fun title(lines: List<OcrLine>, layout: OcrLayout): String? = lines
        .filter {
            it.top >= layout.contentTop &&
                it.bottom <= titleBarBottom(layout) &&
                it.bottom > it.top &&
                it.left >= 0 && it.right <= layout.width && it.right > it.left
        }
        .mapNotNull { line -> cleanTitle(line.text)?.let { line to it } }
        .minWithOrNull(
            compareBy<Pair<OcrLine, String>> {
                abs(it.first.left.toLong() + it.first.right - layout.width)
            }
                .thenBy { it.first.top },
        )
        ?.second

    // A title is a short label with at least one letter or symbol; anything
    // else yields null.
    fun cleanTitle(text: String): String? {
        val trimmed = text.trim().dropWhile { it in "<\u304f\u2039\u3008\u2190\u276e\u300a\uff1c" || it.isWhitespace() }
        val label = trimmed.replace(UNREAD_PREFIX, "").trim()
        val bare = label.replace(GROUP, "")
        val count = bare.codePointCount(0, bare.length)
        if (count !in 1..20 || !VoiceInputChrome.keep(label) || CHAT_TIME.matches(label)) return null
        val hasContentShape = bare.codePoints().toArray().any {
            Character.isLetter(it) || Character.getType(it) == Character.OTHER_SYMBOL.toInt()
        }
        return label.takeIf {
            hasContentShape &&
                bare.none { ch -> ch in "" }
        }
    }

    fun looksLikeTitle(text: String): Boolean = cleanTitle(text) != null

    fun clean(text: String?): String? {
        val textTrim = text?.trim()
        val stringTrim = textTrim
            ?.trim(*charArrayOf())?.trim()
        return stringTrim.takeIf { it != null && it.count { ch -> ch.isLetterOrDigit() } >= 2 }
    }

    /**
     * Which side of the chat pane a line is on: its speaker hint if it has one,
     * otherwise decided from the left and right margins within [width].
     */
    fun side(l: OcrLine, width: Int, pkg: String?): String {
        l.speakerHint?.let { return it }
        val leftMargin = l.left
        val rightMargin = width - l.right
        val eps = width * 0.05
        return when {
            leftMargin - rightMargin > eps -> ""
            rightMargin - leftMargin > eps -> ""
            else -> if (pkg in AI) "" else ""
        }
    }

    /** Speaker from green bubble pixels sampled on a 9x7 grid over the line,
        or null when the line is out of bounds or not green enough. */
    fun wechatSpeaker(
        line: OcrLine, width: Int, height: Int, pixel: (x: Int, y: Int) -> Int,
    ): String? {
        if (line.left < 0 || line.top < 0 || line.right > width ||
            line.bottom > height || line.right <= line.left || line.bottom <= line.top) return null
        var evidence = 0
        for (row in 0 until 7) for (col in 0 until 9) {
            val x = line.left + ((col + .5) * (line.right - line.left) / 9).toInt()
            val y = line.top + ((row + .5) * (line.bottom - line.top) / 7).toInt()
            val color = pixel(x, y)
            val r = (color shr 16) and 0xff
            val g = (color shr 8) and 0xff
            val b = color and 0xff
            if (g >= 100 && g - r >= 25 && g - b >= 20) evidence += 1
        }
        return "".takeIf { evidence >= 25 }
    }

    /** The line with its speaker hint and, when a bubble background encloses
        it vertically, a bubble key built from the bubble's extent. */
    fun wechatBubble(
        line: OcrLine, layout: OcrLayout, pixel: (x: Int, y: Int) -> Int,
    ): OcrLine {
        val speaker = wechatSpeaker(line, layout.width, layout.height, pixel)
        val marked = line.copy(speakerHint = speaker)
        val top = titleBarBottom(layout)
        val bottom = minOf(layout.contentBottom, layout.imeTop ?: layout.contentBottom)
        if (line.top !in top..bottom || line.bottom !in top..bottom ||
            line.bottom <= line.top) return marked
        val y = (line.top + line.bottom) / 2
        val samples = listOf(
            line.left - maxOf(2, (layout.width * 0.012).toInt()),
            line.right + maxOf(2, (layout.width * 0.012).toInt()),
        )
        for (x in samples) {
            if (x !in 0 until layout.width) continue
            val color = pixel(x, y)
            val r = (color shr 16) and 0xff
            val g = (color shr 8) and 0xff
            val b = color and 0xff
            val green = g >= 100 && g - r >= 25 && g - b >= 20
            val visibleBubble = green ||
                (maxOf(r, g, b) - minOf(r, g, b) <= 12 && g >= 24)
            if (!visibleBubble || speaker != null && !green) continue
            if (distance(color, pixel(0, y)) < 12) continue
            var upper = y
            while (upper > top && same(color, pixel, x, upper - 1)) upper -= 1
            var lower = y + 1
            while (lower < bottom && same(color, pixel, x, lower)) lower += 1
            if (upper < line.top && lower > line.bottom) {
                val who = if (green) "" else ""
                return line.copy(speakerHint = who, bubbleKey = "$who:$upper:$lower")
            }
        }
        return marked
    }

    private fun distance(a: Int, b: Int): Int = maxOf(
        abs(((a shr 16) and 0xff) - ((b shr 16) and 0xff)),
        abs(((a shr 8) and 0xff) - ((b shr 8) and 0xff)),
        abs((a and 0xff) - (b and 0xff)),
    )

    private fun same(center: Int, pixel: (Int, Int) -> Int, x: Int, y: Int): Boolean =
        distance(center, pixel(x, y)) <= 10

    /** Joins lines into runs of one bubble or one wrapped block and prefixes
        each run's text with its speaker, when one can be decided. */
    fun sided(lines: List<OcrLine>, width: Int, pkg: String? = null): List<String> {
        val runs = mutableListOf<MutableList<OcrLine>>()
        for (line in lines) {
            val current = runs.lastOrNull()
            val previous = current?.lastOrNull()
            val sameBubble = previous?.bubbleKey != null &&
                previous.bubbleKey == line.bubbleKey
            // Rows of one block that overlap horizontally and follow within a short gap.
            val sameReadingBlock = previous != null &&
                previous.bubbleKey == null && line.bubbleKey == null &&
                previous.block == line.block &&
                line.left < previous.right && line.right > previous.left &&
                (line.top - previous.bottom) in 0..(maxOf(
                    previous.bottom - previous.top,
                    line.bottom - line.top,
                ) * 0.8).toInt()
            // A speaker hint that differs from one already in the run starts a new run.
            val contradictsProviderSpeaker = line.speakerHint != null &&
                current.orEmpty().any {
                    it.speakerHint != null &&
                        it.speakerHint != line.speakerHint
                }
            if (!sameBubble && !sameReadingBlock || contradictsProviderSpeaker) {
                runs.add(mutableListOf(line))
            } else {
                current!!.add(line)
            }
        }
        return runs.map { run ->
            val bubble = run.first()
            val bounds = run.minOf { it.left } to run.maxOf { it.right }
            // The run's overall span, judged by geometry only.
            val hint = bubble.copy(left = bounds.first, right = bounds.second, speakerHint = null)
            val native = run.mapNotNull { it.speakerHint }.distinct()
            val geometry = run.map { side(it, width, pkg) }.filter { it.isNotEmpty() }.distinct()
            val verdict = native.singleOrNull()
                ?: side(hint, width, pkg).ifEmpty { geometry.singleOrNull() ?: "" }
            val text = joinLines(run.map { it.text.trim() })
            if (verdict.isNotEmpty()) verdict + "" + text else text
        }
    }

    /** True when the text is one of the terminal composer's placeholder prompts. */
    fun terminalPlaceholder(text: String): Boolean =
        text.trim().trimEnd(*charArrayOf()).trim().matches(CODEX_PLACEHOLDER)

    fun joinLines(parts: List<String>): String = parts.filter { it.isNotBlank() }
        .fold("") { acc, s ->
            acc + (
                if (acc.isNotEmpty() && acc.last().isLetterOrDigit() && acc.last() < '\u0080' &&
                    s.first().isLetterOrDigit() && s.first() < '\u0080'
                ) " " else ""
                ) + s
        }

    /**
     * The input of a screenshot. Apps outside [CHAT] fall back to [blank] when
     * no input box is found; chat apps also carry the last right-side bubble,
     * and without an input box get the history above that bubble.
     */
    fun screenshot(source: List<OcrLine>, layout: OcrLayout, pkg: String): OcrInput {
        val input = extract(source, layout, pkg)
        if (pkg !in CHAT) return input ?: blank(source, layout, pkg)
        val bubble = joinLines(lastRightBubbleLines(source, layout).map { it.text.trim() })
            .ifBlank { null }
        if (input != null) return input.copy(lastRightBubble = bubble)
        val imeTop = layout.imeTop?.takeIf {
            it <= layout.height && layout.contentTop + 1 <= it
        } ?: (layout.height * 0.6).toInt()
        val bodyBottom = lastRightBubbleLines(source, layout).minOfOrNull { it.top }
            ?: minOf(imeTop, layout.contentBottom)
        val title = title(source, layout)?.takeIf { pkg in TITLED }
        val lines = source.filter { line ->
            line.top >= titleBarBottom(layout) &&
                line.bottom <= bodyBottom &&
                VoiceInputChrome.keep(line.text)
        }
        return OcrInput(
            "",
            chatContext(lines, layout.width, pkg, title).takeLast(20),
            title,
            lastRightBubble = bubble,
        )
    }

    /** The body lines and title of a frame that has no input box. */
    private fun blank(source: List<OcrLine>, layout: OcrLayout, pkg: String): OcrInput {
        val imeTop = layout.imeTop?.takeIf {
            it <= layout.height && layout.contentTop + 1 <= it
        } ?: (layout.height * 0.6).toInt()
        val bodyBottom = minOf(imeTop, layout.contentBottom)
        val lines = source
            .filter { it.top >= titleBarBottom(layout) && it.bottom <= bodyBottom &&
                VoiceInputChrome.keep(it.text) }
            .sortedWith(compareBy({ it.top }, { it.left }))
            .map { it.text.trim() }
            .takeLast(20)
        val title = title(source, layout)
        return OcrInput("", lines, title?.takeIf { pkg in TITLED })
    }

    /** Text of the last right-side bubble run, or null. */
    fun lastRightBubble(source: List<OcrLine>, layout: OcrLayout): String? =
        joinLines(lastRightBubbleLines(source, layout).map { it.text.trim() })
            .ifBlank { null }

    /** The last contiguous run of right-side lines in the chat area, top to bottom. */
    private fun lastRightBubbleLines(
        source: List<OcrLine>, layout: OcrLayout,
    ): List<OcrLine> {
        val imeTop = layout.imeTop?.takeIf {
            it <= layout.height && layout.contentTop + 1 <= it
        } ?: (layout.height * 0.6).toInt()
        val bodyBottom = minOf(imeTop, layout.contentBottom)
        // The top tenth of the screen below the content top is skipped.
        val chatTop = layout.contentTop + layout.height / 10
        val sided = source.filter {
            it.top >= chatTop && it.bottom <= bodyBottom &&
                side(it, layout.width, null) == "" && VoiceInputChrome.keep(it.text)
        }.sortedBy { it.top }
        val last = sided.lastOrNull() ?: return emptyList()
        val run = mutableListOf(last)
        for (line in sided.dropLast(1).asReversed()) {
            // Extend upward while the line shares the last line's bubble, or,
            // without bubble keys, its block or a small gap to the run.
            val first = run.first()
            val sameBubble = last.bubbleKey != null && line.bubbleKey == last.bubbleKey
            val sameBlock = last.bubbleKey == null && line.bubbleKey == null && (
                line.block == last.block ||
                    first.top - line.bottom <= (last.bottom - last.top) * 0.65
                )
            if (sameBubble || sameBlock) run.add(0, line) else break
        }
        return run
    }

    /**
     * True when every sampled pixel of the band [top, bottom) is near black,
     * sampling about 60 rows and 60 columns.
     */
    fun black(
        width: Int, height: Int, top: Int, bottom: Int, pixel: (x: Int, y: Int) -> Int,
    ): Boolean {
        if (width <= 0 || bottom <= top || height <= 0) return true
        for (y in top.coerceAtLeast(0) until bottom.coerceAtMost(height) step maxOf(1, (bottom - top) / 60)) {
            for (x in 0 until width step maxOf(1, width / 60)) {
                val color = pixel(x, y)
                if (((color shr 16) and 0xff) > 16 || ((color shr 8) and 0xff) > 16 ||
                    (color and 0xff) > 16
                ) return false
            }
        }
        return true
    }

}

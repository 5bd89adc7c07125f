/*
 * Finds web links in free text and classifies them by site. tokenize takes markdown-style
 * [label](url) links first, then bare URLs that overlap none of them, sorts these by start and
 * splits the text into alternating Plain and Link tokens. urls, hasLink and needsLinkPrompt are
 * built on that token list. siteName maps a host to a display name through a suffix table. Other
 * helpers drop sentences that claim links are attached, and collect case-insensitively
 * deduplicated links and sources from task results and evidence.
 */
package app.garvimex.yuban

import java.util.Locale

object YuBanLinks {
    data class Source(val url: String, val title: String, val site: String)

    /**
     * A bare URL stops at whitespace, quotes, brackets or full-width punctuation, so Chinese text
     * that follows it is not absorbed.
     */
    private val bare = Regex("https?://[^\\s<>\"'`\\]\\[）)】》」』，。；：！？、]+", RegexOption.IGNORE_CASE)

    /**
     * Group 1 is the label (1 to 200 characters, no ']' or newline). Group 2 is a URL with no
     * whitespace or ')'.
     */
    private val markdown = Regex("""\[([^\]\n]{1,200})]\(\s*(https?://[^\s)]{4,}?)\s*\)""", RegexOption.IGNORE_CASE)

    private const val TRAILING = ".,;:!?、。，；：！？)]}》」』\"'…"

    /**
     * After trimming, this needs an http or https scheme followed by "://", and it rejects any
     * space or newline.
     */
    fun isWeb(url: String?): Boolean {
        val value = url?.trim().orEmpty()
        if (value.isEmpty()) return false
        if (value.any { it == '\n' || it == ' ' }) return false
        val scheme = value.substringBefore(':', "").lowercase(Locale.ROOT)
        return (scheme == "http" || scheme == "https") && value.contains("://")
    }

    private fun cleanUrl(raw: String): String {
        val trimmed = raw.trim()
        var end = trimmed.length
        while (end > 0 && trimmed[end - 1] in TRAILING) end--
        return if (end == 0) "" else trimmed.substring(0, end)
    }

    fun host(url: String): String = url.trim()
        .substringAfter("://", "")
        .substringBefore('/')
        .substringBefore('?')
        .substringBefore('#')
        .substringAfterLast('@')
        .substringBefore(':')
        .lowercase(Locale.ROOT)

    fun siteName(url: String): String {
        val host = host(url)
        if (host.isEmpty()) return "网页"
        // The first match wins and "sina.com.cn" also matches its subdomains, so the specific Sina
        // hosts must stay above it.
        val known = listOf(
            "stock.finance.sina.com.cn" to "新浪财经",
            "finance.sina.com.cn" to "新浪财经",
            "sh.sina.com.cn" to "新浪上海",
            "k.sina.com.cn" to "新浪新闻",
            "news.sina.com.cn" to "新浪新闻",
            "sina.com.cn" to "新浪",
            "shanghai.gov.cn" to "上海市政府",
            "mp.weixin.qq.com" to "微信公众号",
            "weixin.qq.com" to "微信公众号",
            "jiemian.com" to "界面新闻",
            "yicai.com" to "第一财经",
            "thepaper.cn" to "澎湃新闻",
            "36kr.com" to "36氪",
            "zhihu.com" to "知乎",
            "baidu.com" to "百度",
            "toutiao.com" to "今日头条"
        )
        for ((domain, name) in known) {
            // Requiring a dot before the suffix stops "notzhihu.com" from matching "zhihu.com".
            if (host == domain || host.endsWith(".$domain")) return name
        }
        val bareHost = host.removePrefix("www.")
        return bareHost.ifBlank { "网页" }
    }

    fun linkLabel(url: String): String = siteName(url)

    fun tokenize(text: String): List<Token> {
        if (text.isBlank()) return emptyList()
        val hits = mutableListOf<Hit>()
        // Markdown links are collected first so that the bare pass can skip the URLs inside them.
        markdown.findAll(text).forEach { match ->
            val url = cleanUrl(match.groupValues[2])
            if (!isWeb(url)) return@forEach
            // A blank label falls back to the site name, and any label is cut to 120 characters.
            val label = match.groupValues[1].trim().ifBlank { linkLabel(url) }
            hits += Hit(match.range.first, match.range.last + 1, label.take(120), url)
        }
        bare.findAll(text).forEach { match ->
            val start = match.range.first
            val end = match.range.last + 1
            // The hit spans are half-open, so a bare match touching a markdown link only at an
            // edge is kept.
            if (hits.any { start < it.end && end > it.start }) return@forEach
            val url = cleanUrl(match.value)
            if (!isWeb(url) || url.length <= 8) return@forEach
            // The end comes from the cleaned length, so stripped trailing punctuation stays in the
            // following Plain token.
            hits += Hit(start, start + url.length, linkLabel(url), url)
        }
        hits.sortBy { it.start }

        val out = mutableListOf<Token>()
        var cursor = 0
        for (hit in hits) {
            // A hit that starts inside an already emitted link is skipped.
            if (hit.start < cursor) continue
            if (hit.start > cursor) out += Token.Plain(text.substring(cursor, hit.start))
            out += Token.Link(hit.label, hit.url)
            cursor = hit.end
        }
        if (cursor < text.length) out += Token.Plain(text.substring(cursor))
        return out
    }

    /**
     * Deduplication ignores case and keeps the first spelling seen.
     */
    fun urls(text: String?): List<String> = tokenize(text.orEmpty())
        .filterIsInstance<Token.Link>()
        .map { it.url }
        .distinctBy { it.lowercase(Locale.ROOT) }

    fun hasLink(text: String?): Boolean = urls(text).isNotEmpty()

    fun mentionsLinks(text: String?): Boolean {
        val value = text.orEmpty()
        return value.contains("链接") || value.contains("原文") || value.contains("来源")
    }

    /**
     * True only when no check is running, there are no sources or links, and the text still
     * mentions links or sources.
     */
    fun needsLinkPrompt(text: String?, sourceCount: Int, checkingSources: Boolean = false): Boolean {
        if (checkingSources || sourceCount != 0 || hasLink(text)) return false
        return mentionsLinks(text)
    }

    private fun isLinkClaim(sentence: String): Boolean {
        val mentionsLink = "链接" in sentence || "原文地址" in sentence
            || "原文网址" in sentence || "网址" in sentence
        if (!mentionsLink) return false
        // 提到链接且声称链接已附上时才算链接声明。
        val claimsAttached = listOf("均", "都", "已", "附", "见下", "如下", "下方", "文末", "逐条", "每条", "全部", "均附")
            .any { sentence.contains(it) }
        return claimsAttached
    }

    /**
     * The text is split at sentence separators, and each link-claim segment is dropped together
     * with its separator. For example, "链接均已附上。正文" becomes "正文".
     */
    fun stripUnverifiedLinkClaims(text: String): String {
        if (text.isBlank()) return text
        val out = StringBuilder()
        var i = 0
        while (i < text.length) {
            val start = i
            while (i < text.length && text[i] !in "。；;！!?\n") i++
            val segment = text.substring(start, i)
            val sep = if (i < text.length) text[i] else null
            if (segment.isBlank() || !isLinkClaim(segment)) {
                out.append(segment)
                if (sep != null) out.append(sep)
            }
            // This steps past the separator, or past the end of the text.
            i++
        }
        val tidied = out.toString()
            .replace(Regex("\\n{3,}"), "\n\n")
            .replace(Regex("[。；;，、]{2,}"), "。")
        return tidied.trim()
    }

    /**
     * Links found in the result and error text come first, then web evidence URLs, with
     * case-insensitive duplicates removed.
     */
    fun taskLinks(task: TaskItem): List<String> {
        val fromText = urls(task.result) + urls(task.error)
        val fromEvidence = task.evidence
            .filter { it.isWeb }
            .map { it.url.trim() }
            .filter { isWeb(it) }
        return (fromText + fromEvidence).distinctBy { it.lowercase(Locale.ROOT) }
    }

    fun sources(evidence: List<TaskEvidence>): List<Source> = evidence
        .asSequence()
        .filter { it.isWeb }
        .mapNotNull { item ->
            val url = item.url.trim()
            if (!isWeb(url)) return@mapNotNull null
            val site = siteName(url)
            // A null, blank or literal "null" title falls back to the site name.
            val title = item.title?.trim()?.takeIf { it.isNotBlank() && it != "null" } ?: site
            Source(url, title, site)
        }
        .distinctBy { it.url.lowercase(Locale.ROOT) }
        .toList()

    sealed interface Token {
        data class Plain(val text: String) : Token
        data class Link(val label: String, val url: String) : Token
    }
}

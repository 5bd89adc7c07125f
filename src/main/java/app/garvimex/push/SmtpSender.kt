/*
 * Sends one push message as email over SMTP and turns every failure into a PushErrors result.
 * SmtpSockets opens the connection. On port 465 it is wrapped in TLS at once; on any other port it
 * starts plain and is upgraded after STARTTLS. Then AUTH LOGIN runs, and the text built by mime is
 * sent inside DATA. The local read parses each reply and fails on an unexpected code, and command
 * pairs each written line with the reply code it needs. A shared scheduler closes whatever socket
 * is current after 10 seconds, so a stalled session cannot block the caller forever.
 */
package app.garvimex.push

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONObject

/**
 * sockets can be replaced with a subclass, since SmtpSockets and its connect and tls are open.
 */
class SmtpSender(private val sockets: SmtpSockets = SmtpSockets()) {

    fun send(values: Map<String, String>, format: PushFormat, message: PushMessage) {
        val host = values.getValue("host")
        val port = PushFields.default(values, "port", "465").toInt()
        // Holds whichever socket is live, plain or TLS, so that both the timer and the finally
        // block close the outermost one; it is reset after every TLS wrap.
        val current = AtomicReference<Socket?>()
        // Closing the socket after the deadline unblocks any pending read or write.
        val timeout = timer.schedule({ runCatching { current.get()?.close() } }, 10, TimeUnit.SECONDS)
        try {
            var socket = sockets.connect(host, port)
            current.set(socket)
            if (port == 465) {
                socket = sockets.tls(socket, host, port)
                current.set(socket)
            }
            var input = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.US_ASCII))
            var output = OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8)
            // Total bytes read over the whole session.
            var bytes = 0
            // Reads one complete reply byte by byte instead of with readLine, so the size cap is
            // checked on every character. For example, "250-SIZE\r\n250 OK\r\n" is two lines and
            // read stops after the second.
            fun read(expected: Int) {
                var first: String? = null
                while (true) {
                    val line = StringBuilder()
                    while (true) {
                        val value = input.read()
                        if (value < 0) throw PushFailure("邮件连接已断开：检查网络和 SMTP 服务后重试")
                        // The counter lives outside read, so the cap of 65,536 bytes applies to
                        // all replies in the session together.
                        if (++bytes >= 65_536) throw PushFailure("推送服务响应过大")
                        if (value == '\n'.code) break
                        if (value != '\r'.code) line.append(value.toChar())
                    }
                    val text = line.toString()
                    val code = text.take(3).toIntOrNull() ?: throw PushFailure("服务返回了无法识别的内容：地址可能指向了网页而不是接口")
                    if (first == null) first = text.take(3)
                    // Every line of a multi-line reply must carry the same code followed by ' ' or '-'.
                    if (text.take(3) != first || text.length < 4 || text[3] !in " -") throw PushFailure("服务返回了无法识别的内容：地址可能指向了网页而不是接口")
                    // 530, 534, 535 and 538 are reported as login problems, and 421 and 450 to 452
                    // as temporary refusals; other codes go to PushErrors.refused with the reply
                    // text after the code.
                    if (code != expected) throw PushFailure(
                        when (code) {
                            530, 538, 534, 535 -> "邮件认证失败（$code）：检查账号、授权码或 SMTP 权限"
                            421, 450, 451, 452 -> "邮件服务暂时无法接收（$code）：稍后再试，或检查当天额度"
                            else -> PushErrors.refused(PushKind.Email, JSONObject().put("message", text.drop(4)), values)
                        }
                    )
                    // A space after the code marks the last line of the reply; '-' means more
                    // lines follow.
                    if (text[3] == ' ') break
                }
            }
            fun command(line: String, expected: Int) {
                output.write(line + "\r\n")
                output.flush()
                read(expected)
            }
            read(220)
            command("EHLO garvimex.local", 250)
            if (port != 465) {
                command("STARTTLS", 220)
                socket = sockets.tls(socket, host, port)
                current.set(socket)
                // After the TLS upgrade the reader and writer are rebuilt over the encrypted
                // streams, and EHLO is repeated, because under SMTP the server forgets the session
                // state once STARTTLS completes.
                input = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.US_ASCII))
                output = OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8)
                command("EHLO garvimex.local", 250)
            }
            // The server answers 334 before each base64 credential and 235 once the password is
            // accepted.
            command("AUTH LOGIN", 334)
            command(base64(values.getValue("account")), 334)
            command(base64(values.getValue("password")), 235)
            command("MAIL FROM:<${values.getValue("account")}>", 250)
            command("RCPT TO:<${values.getValue("to")}>", 250)
            command("DATA", 354)
            // Dot-stuffing: lines starting with '.' get an extra '.' so they don't end the DATA section.
            output.write(mime(values, format, message).lineSequence()
                .joinToString("\r\n") { if (it.startsWith('.')) ".$it" else it })
            output.write("\r\n.\r\n")
            output.flush()
            read(250)
            // QUIT is sent best effort, and its reply is never read.
            runCatching { output.write("QUIT\r\n"); output.flush() }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // If the timer has already fired, the error came from the forced close, so it is
            // reported as a timeout.
            throw PushErrors.failure(if (timeout.isDone) SocketTimeoutException() else error, values)
        } finally {
            timeout.cancel(false)
            runCatching { current.get()?.close() }
        }
    }

    companion object {
        /**
         * One daemon thread serves every send, and it does not keep the JVM alive.
         */
        private val timer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor {
            Thread(it, "push-smtp-timeout").apply { isDaemon = true }
        }

        private fun base64(text: String): String =
            Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8))

        // Base64 body encoding wrapped at 76 columns with CRLF line breaks.
        private fun encoded(text: String): String =
            Base64.getMimeEncoder(76, "\r\n".toByteArray(Charsets.UTF_8))
                .encodeToString(text.toByteArray(Charsets.UTF_8))

        // Encoded words of 12 code points each, folded onto continuation lines.
        internal fun subject(text: String): String =
            text.codePoints().toArray().toList().chunked(12).joinToString("\r\n ") { chars ->
                "=?UTF-8?B?" + base64(String(chars.toIntArray(), 0, chars.size)) + "?="
            }

        /**
         * Converts each line on its own, and every list item gets its own ul. For example "## Hi"
         * gives heading 2, "<h2>Hi</h2>", while seven '#' signs or "#Hi" fall through to a plain
         * line with "<br>". html() is applied before the bold regex.
         */
        internal fun markdownHtml(text: String): String =
            text.lines().joinToString("\n") { line ->
                fun inline(value: String): String =
                    Regex("""\*\*(.+?)\*\*""").replace(value.html(), "<strong>$1</strong>")

                val heading = line.takeWhile { it == '#' }.length
                when {
                    heading in 1..6 && line.getOrNull(heading) == ' ' ->
                        "<h$heading>${inline(line.drop(heading + 1))}</h$heading>"
                    line.startsWith("- ") || line.startsWith("* ") -> "<ul><li>${inline(line.drop(2))}</li></ul>"
                    line.startsWith("> ") -> "<blockquote>${inline(line.drop(2))}</blockquote>"
                    else -> inline(line) + "<br>"
                }
            }

        /**
         * Without a memory object, one part is sent: plain text for Text format, otherwise the
         * Markdown rendering converted to HTML. With a memory object, a multipart/mixed message
         * carries a plain body and a Markdown attachment.
         */
        internal fun mime(values: Map<String, String>, format: PushFormat, message: PushMessage): String {
            fun type(html: String, body: String) =
                "Content-Type: $html; charset=UTF-8\r\nContent-Transfer-Encoding: base64\r\n\r\n${encoded(body)}\r\n"

            val from = values.getValue("account")
            val to = values.getValue("to")
            val head = "From: $from\r\nTo: $to\r\nSubject: ${subject(message.title)}\r\nMIME-Version: 1.0\r\n"
            val memory = message.memory ?: return head + if (format == PushFormat.Text)
                type("text/plain", message.rendered(format))
            else
                type("text/html", markdownHtml(message.rendered(PushFormat.Markdown)))
            // Every part is base64, and the base64 alphabet has no '-', so a "--" delimiter line
            // cannot appear inside the part data.
            val boundary = "garvimex-${UUID.randomUUID()}"
            // The RFC 2231 filename* form needs percent-encoding; URLEncoder writes spaces as '+',
            // so they are replaced with %20.
            val file = URLEncoder.encode("记忆-${memory.getString("date")}.md", "UTF-8").replace("+", "%20")
            // The attachment case uses message.body rather than the rendered form, with a fixed
            // note appended.
            val body = type("text/plain", message.body + "\n\n完整记忆见附件")
            return head + "Content-Type: multipart/mixed; boundary=\"$boundary\"\r\n\r\n--$boundary\r\n" +
                body + "--$boundary\r\nContent-Type: text/markdown; charset=UTF-8\r\n" +
                "Content-Disposition: attachment; filename*=UTF-8''$file\r\n" +
                "Content-Transfer-Encoding: base64\r\n\r\n" +
                encoded(memory.getString("markdown")) + "\r\n--$boundary--\r\n"
        }
    }
}

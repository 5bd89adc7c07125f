/*
 * Checks PushFields.validate for webhooks: HTTPS passes for any host, HTTP only for .local and
 * ts.net hosts, and a URL with user info or an empty URL throws PushFailure.
 */
package app.garvimex.push

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PushFieldsTest {
    /**
     * A call that returns without throwing counts as accepted.
     */
    private fun webhook(url: String) = PushFields.validate(PushKind.Webhook, mapOf("url" to url))

    @Test
    fun webhookTakesHttpOnlyOnLocalHostsAndRefusesCredentialsInTheUrl() {
        webhook("https://hooks.example.com/in")
        webhook("http://nas.local:8080/in")
        webhook("http://box.tail1234.ts.net/in")
        val public = assertThrows(PushFailure::class.java) { webhook("http://hooks.example.com/in") }
        assertEquals("公网接口必须使用 HTTPS；HTTP 仅限局域网或组网地址", public.message)
        assertThrows(PushFailure::class.java) { webhook("https://user:pw@hooks.example.com/in") }
        assertThrows(PushFailure::class.java) { webhook("") }
    }
}

/*
 * Opens SMTP connections with 10-second connect and read timeouts, and upgrades an existing socket
 * to TLS with host-name checking. Each method closes the socket it created if its step fails and
 * then rethrows the error.
 */
package app.garvimex.push

import java.net.InetSocketAddress
import java.net.Socket

import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

open class SmtpSockets {
    open fun connect(host: String, port: Int): Socket = Socket().apply {
        soTimeout = 10_000
        try {
            connect(InetSocketAddress(host, port), 10_000)
        } catch (error: Exception) {
            close()
            throw error
        }
    }

    open fun tls(socket: Socket, host: String, port: Int): Socket {
        val tls = (SSLSocketFactory.getDefault() as SSLSocketFactory)
            .createSocket(socket, host, port, true) as SSLSocket
        tls.soTimeout = 10_000
        // Verify that the certificate matches the host name.
        val parameters = tls.sslParameters
        parameters.endpointIdentificationAlgorithm = "HTTPS"
        tls.sslParameters = parameters
        try {
            // The handshake is forced here, so certificate and host-name errors surface now
            // instead of on the first read.
            tls.startHandshake()
        } catch (error: Exception) {
            tls.close()
            throw error
        }
        return tls
    }
}

// Stand-in for the user's server, which this machine lacks: an HTTPS server on localhost
// (mockwebserver3 with a certificate from okhttp-tls) that serves a page at its root and takes the
// JSON posted to /api/ingest/hae/<token>. It makes the app's HttpsURLConnection trust it.
package app.zaldetec.android

import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection

class UserServer : Closeable {

    /** The bodies posted to the ingest URL, by token. */
    val received = CopyOnWriteArrayList<Pair<String, String>>()

    private val server = MockWebServer()

    init {
        val cert = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory())
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build().sslSocketFactory(),
        )
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.url.encodedPath
                val token = path.removePrefix("/api/ingest/hae/")
                return when {
                    request.method == "GET" && path == "/" ->
                        MockResponse(body = "<html><body><h1>ZaldeTec</h1></body></html>")
                    request.method == "POST" && token != path && token.isNotEmpty() && '/' !in token -> {
                        received += token to request.body!!.utf8()
                        MockResponse(body = "{\"ok\":true}")
                    }
                    else -> MockResponse(code = 404)
                }
            }
        }
        server.start()
    }

    fun url(path: String) = server.url(path).toString()

    override fun close() = server.close()
}

// Stand-in for the official release site, https://www.releases-host.example (a server that can't be had):
// an HTTPS server on 127.0.0.1:443 that serves the given manifest as /releases/tv.json. The JVM's
// hosts file (stubs/hosts, -Djdk.net.hosts.file) points the host name here, and the run trusts the
// site's certificate until close().
package cn.jalremex.stubs

import java.io.Closeable
import java.net.InetAddress
import javax.net.ssl.HttpsURLConnection
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class ReleaseSite(private val manifest: String) : Closeable {
    private val server = MockWebServer()
    private val trusted = HttpsURLConnection.getDefaultSSLSocketFactory()

    init {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("www.releases-host.example").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.url.encodedPath == "/releases/tv.json") MockResponse.Builder().body(manifest).build()
                else MockResponse.Builder().code(404).build()
        }
        server.start(InetAddress.getByName("127.0.0.1"), 443)
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory(),
        )
    }

    override fun close() {
        HttpsURLConnection.setDefaultSSLSocketFactory(trusted)
        server.close()
    }
}

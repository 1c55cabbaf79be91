// Stand-in for the chat server at atlas-server.example, which can't be had here: an HTTPS server on
// 127.0.0.1:443 that takes a POST on any path, keeps the messages it accepts in arrival order, and
// answers 200 where the body is a JSON object, 400 where it isn't. stubs/hosts points the tests at it.
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.LinkedBlockingQueue
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class ChatServerStub : AutoCloseable {
    /** Accepted messages, path to body. */
    val received = LinkedBlockingQueue<Pair<String, String>>()

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)

    init {
        val pass = "changeit".toCharArray()
        val keys = KeyStore.getInstance("JKS")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keys.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        // Under Robolectric "TLS" is Conscrypt's, as the app's connections use; SunJSSE fails there.
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        server.createContext("/") { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            val ok = runCatching { JSONObject(body) }.isSuccess
            if (ok) received.add(ex.requestURI.toString() to body)
            ex.sendResponseHeaders(if (ok) 200 else 400, -1)
            ex.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}

// Stand-in for the chat server: on 127.0.0.1:443 it keeps, in order, each POST whose body is a JSON
// object and answers 200, or 400 to other bodies.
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
    val received = LinkedBlockingQueue<Pair<String, String>>()

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)

    init {
        val pass = "changeit".toCharArray()
        val keys = KeyStore.getInstance("JKS")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keys.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        // Conscrypt's "TLS": SunJSSE fails under Robolectric.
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

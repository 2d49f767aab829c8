/*
 * Checks the plain HTTP path of MessageUploader against a local HttpServer. A tracked click is
 * posted to the track path under baseUri, and a request the server answers with 500 returns false.
 */
package io.heap.core.api

import com.sun.net.httpserver.HttpServer
import io.heap.core.Options
import io.heap.core.api.model.InteractionType
import io.heap.core.upload.util.MessageUploader
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MessageUploaderTest {
    @Test
    fun `with no client the message is posted to baseUri and a non-2xx status fails`() {
        val requests = LinkedBlockingQueue<Pair<String, String>>()
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            requests += "${exchange.requestMethod} ${exchange.requestURI}" to exchange.requestBody.readBytes().decodeToString()
            // Only /track succeeds; -1 sends the response with no body.
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/track") 200 else 500, -1)
            exchange.close()
        }
        server.start()
        try {
            val baseUri = URL("http://127.0.0.1:${server.address.port}/")
            HeapInternal.applyOptions("env-2", Options(baseUri = baseUri))
            HeapInternal.start(RuntimeEnvironment.getApplication(), true)
            HeapInternal.trackWebViewInteraction(InteractionType.CLICK, "@button;#ok;|")
            val (request, body) = requests.poll(5, TimeUnit.SECONDS)
            assertEquals("POST /track", request)
            assertEquals("env-2", JSONObject(body).getString("environmentId"))

            // Calls the uploader directly; the path "other" gets 500, which is outside 2xx.
            assertFalse(MessageUploader.upload(URL(baseUri, "other"), byteArrayOf(), emptyMap()))
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0)
        }
    }
}

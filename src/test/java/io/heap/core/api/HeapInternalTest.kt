/*
 * Drives the core end to end through HeapInternal with a recording network client. Options applied
 * before start still take effect, and a web view click is uploaded with the expected fields.
 * Pause, opt-out and text masking each change what is sent.
 */
package io.heap.core.api

import com.contentsquare.android.api.bridge.telemetry.TelemetryInterface
import io.heap.core.Options
import io.heap.core.api.model.InteractionType
import io.heap.core.upload.contract.ExternalNetworkClient
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HeapInternalTest {
    /**
     * Filled by the client on the uploader's thread and drained here with timeouts.
     */
    private val uploads = LinkedBlockingQueue<JSONObject>()

    private fun nextUpload(): JSONObject = uploads.poll(5, TimeUnit.SECONDS)

    @Test
    fun `start replays earlier options and web view interactions reach the client unless paused or opted out`() {
        HeapInternal.setExternalNetworkClient(object : ExternalNetworkClient {
            override fun uploadMessage(
                endpoint: String,
                payload: ByteArray?,
                headers: Map<String, String>,
                method: ExternalNetworkClient.RequestMethod
            ): Int {
                // The endpoint is added to the decoded JSON so the test can also check the
                // resolved URL.
                uploads += JSONObject(payload!!.decodeToString()).put("endpoint", endpoint)
                return 200
            }
        })
        val application = RuntimeEnvironment.getApplication()
        HeapInternal.applyOptions("env-1", Options(baseUri = URL("https://uploads.example/v1/")))
        HeapInternal.start(application, true)
        // The telemetry source is expected to call the test TelemetryInterface with this same
        // application.
        assertSame(application, TelemetryInterface.started.get(5, TimeUnit.SECONDS))

        val hierarchy = "@body;[lang=en];|@a;#buy;.btn;.primary;[href=/cart];|"
        HeapInternal.trackWebViewInteraction(InteractionType.CLICK, hierarchy, "Buy")
        val message = nextUpload()
        // A base path of /v1/ plus "track" resolves to /v1/track.
        assertEquals("https://uploads.example/v1/track", message.getString("endpoint"))
        assertEquals("env-1", message.getString("environmentId"))
        assertEquals("CLICK", message.getString("type"))
        assertEquals("webview_bridge", message.getJSONObject("source").getString("name"))
        val node = message.getJSONObject("node")
        assertEquals(listOf("a", "Buy", "buy", "/cart"), listOf("nodeName", "nodeText", "id", "href").map(node::getString))

        HeapInternal.pause()
        // Expected to be dropped while paused, as is the opted-out call below.
        HeapInternal.trackWebViewInteraction(InteractionType.CLICK, "@paused;|")
        HeapInternal.resume()
        HeapInternal.optOut()
        HeapInternal.trackWebViewInteraction(InteractionType.CLICK, "@optedOut;|")
        HeapInternal.optIn()
        HeapInternal.maskTexts(true)
        HeapInternal.trackWebViewInteraction(InteractionType.SUBMIT, hierarchy, "Secret")
        val masked = nextUpload()
        assertEquals("SUBMIT", masked.getString("type"))
        // The masked text reaches the message as null, and org.json's put leaves the key out.
        assertFalse(masked.getJSONObject("node").has("nodeText"))
        // No further upload within 300 ms shows the paused and opted-out calls were dropped, not
        // merely late.
        assertNull(uploads.poll(300, TimeUnit.MILLISECONDS))
    }
}

/*
 * Tests the React Native module's Promise results, its forwarding of bridged source hooks as
 * events, its failure when nothing listens, and its conversion of Kotlin values to writable maps.
 * A fake emitter queues each emitted map with its event name. invoke waits up to five seconds for
 * the Promise to resolve or reject.
 */
package io.heap.react.core

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class HeapReactNativeBridgeModuleTest {
    private val invocations = LinkedBlockingQueue<Map<Any, Any?>>()
    private val javaScript = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
            // The event name is merged into the payload map so one queue holds both.
            invocations += (data as ReadableMap).toMap() + ("eventName" to eventName)
        }
    }
    private val module = HeapReactNativeBridgeModule(ReactApplicationContext(RuntimeEnvironment.getApplication(), javaScript))

    private fun invoke(method: String, vararg arguments: Pair<String, Any>): String {
        val outcome = CompletableFuture<String>()
        module.handleInvocation(method, arguments.toMap().toWritableMap(), object : Promise {
            override fun resolve(value: Any?) {
                outcome.complete("resolved $value")
            }

            override fun reject(code: String, message: String?, throwable: Throwable?) {
                // Only the rejection code is kept.
                outcome.complete(code)
            }
        })
        return outcome.get(5, TimeUnit.SECONDS)
    }

    /**
     * Polls the "Heap" tag every 100 ms, 50 times, about five seconds in all, because hook results
     * are logged from a background coroutine.
     */
    private fun awaitLog(message: String): ShadowLog.LogItem {
        repeat(50) {
            ShadowLog.getLogsForTag("Heap").firstOrNull { it.msg == message }?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("Not logged: $message")
    }

    @Test
    fun `handleInvocation resolves a good call and rejects bad arguments and unknown methods`() {
        assertEquals("resolved null", invoke("pause"))
        // A missing required argument rejects with BAD_ARGS, and an unknown method with
        // NOT_IMPLEMENTED.
        assertEquals("BAD_ARGS", invoke("maskTexts"))
        assertEquals("NOT_IMPLEMENTED", invoke("identify"))
    }

    @Test
    fun `a bridged source is sent onStartRecording and finishes on handleResult`() {
        module.addListener("Invocation")
        invoke("addSource", "name" to "listened", "version" to "1.0")
        invoke("startRecording", "optedIn" to true)
        val invocation = invocations.poll(5, TimeUnit.SECONDS)
        assertEquals(listOf("Invocation", "onStartRecording"), listOf(invocation["eventName"], invocation["method"]))
        // Answering the callback lets the awaiting hook return and log its success.
        module.handleResult(invocation["callbackId"] as String, null, null)
        awaitLog("[listened] Started recording.")
    }

    @Test
    fun `with no listener a waiting callback fails`() {
        module.addListener("Invocation")
        // Removing the one listener leaves none, so sending the hook fails and its error message
        // reaches the failure log.
        module.removeListeners(1)
        invoke("addSource", "name" to "unheard", "version" to "1.0")
        invoke("startRecording", "optedIn" to true)
        assertEquals("Bridge has no listeners.", awaitLog("[unheard] Failed to start recording.").throwable.message)
    }

    @Test
    fun `writable values drop nulls and turn a Long into an Int, or a Double when it doesn't fit`() {
        val values = mapOf("none" to null, "small" to 5L, "large" to 5_000_000_000L, "list" to listOf(null, 1L))
        // Nulls are dropped, also inside lists. 5 fits an Int, while 5,000,000,000 exceeds
        // Int.MAX_VALUE of 2,147,483,647 and becomes 5.0E9.
        assertEquals(mapOf("small" to 5, "large" to 5.0E9, "list" to listOf(1)), values.toWritableMap().toMap())
    }
}

/*
 * Runs the React Native bridge module against a fake JavaScript emitter, then captures web view
 * uploads through a printing network client. Each emitted event is printed, and any event carrying
 * a callbackId is answered at once through handleResult, which lets a bridged source's
 * onStartRecording finish. The four invocations settle through a Promise that counts a latch down
 * on either resolve or reject.
 */
package io.heap.react.core

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import io.heap.core.api.HeapInternal
import io.heap.core.api.model.InteractionType
import io.heap.core.upload.contract.ExternalNetworkClient
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Plays the React Native host and its JavaScript side for the bridge module, then a web view
 * bridge, and prints what comes back. Run it with `mvn -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        lateinit var module: HeapReactNativeBridgeModule
        val javaScript = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
            override fun emit(eventName: String, data: Any?) {
                println("JavaScript got $eventName: $data")
                // Events without a callbackId need no answer.
                val callbackId = (data as ReadableMap).toMap()["callbackId"] as String? ?: return
                // Answered synchronously inside emit, which works because the callback is
                // registered before the invocation is sent.
                module.handleResult(callbackId, null, null)
            }
        }
        val context = ReactApplicationContext(RuntimeEnvironment.getApplication(), javaScript)
        module = HeapReactNativeBridgePackage().createNativeModules(context).single() as HeapReactNativeBridgeModule
        // Without a listener, the bridged hook fails instead of reaching emit.
        module.addListener("Invocation")

        val settled = CountDownLatch(4)
        fun invoke(method: String, arguments: Map<String, Any>) =
            module.handleInvocation(method, arguments.toWritableMap(), object : Promise {
                override fun resolve(value: Any?) {
                    println("$method resolved $value")
                    settled.countDown()
                }

                override fun reject(code: String, message: String?, throwable: Throwable?) {
                    println("$method rejected $code: $message")
                    settled.countDown()
                }
            })
        invoke("addSource", mapOf("name" to "react-native", "version" to "1.0.0"))
        invoke("applyOptions", mapOf("environmentId" to "1234", "options" to mapOf("baseUri" to "https://uploads.example/v1/")))
        invoke("startRecording", mapOf("optedIn" to true))
        // No optedIn argument, so this call is expected to reject.
        invoke("startRecording", emptyMap())
        // await returns false on timeout, and the run then continues without failing.
        settled.await(5, TimeUnit.SECONDS)

        val uploaded = CountDownLatch(2)
        // Set only after start; uploads happen on track calls, so both calls below go through this
        // client.
        HeapInternal.setExternalNetworkClient(object : ExternalNetworkClient {
            override fun uploadMessage(
                endpoint: String,
                payload: ByteArray?,
                headers: Map<String, String>,
                method: ExternalNetworkClient.RequestMethod
            ): Int {
                println("Uploaded to $endpoint: ${payload?.decodeToString()}")
                uploaded.countDown()
                return 200
            }
        })
        HeapInternal.trackWebViewInteraction(InteractionType.CLICK, "@body;|@button;#checkout;.primary;|", "Checkout")
        // Called without target text.
        HeapInternal.trackWebViewInteraction(InteractionType.CHANGE, "@form;|@input;#email;[type=email];|")
        uploaded.await(5, TimeUnit.SECONDS)
    }
}

/*
 * Turns calls from a bridged runtime into core calls and carries source hooks back to that
 * runtime. handleInvocation dispatches by method name after checking and casting the argument map.
 * A BridgedSource added through addSource sends its onStartRecording to the delegate with a fresh
 * callback id, then suspends until handleResult completes that id. pendingCallbacks is the state
 * the two directions share.
 */
package io.heap.core.support

import android.content.Context
import io.heap.core.Heap
import io.heap.core.Options
import io.heap.core.api.HeapInternal
import io.heap.core.api.plugin.contract.Source
import java.net.MalformedURLException
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred

/**
 * Runs the calls of a bridged runtime (such as React Native) against Heap, and lets that runtime
 * act as a [Source] whose hooks are sent to it through the [delegate].
 */
public class HeapBridgeSupport(private val context: Context) {
    public interface Delegate {
        public fun sendInvocation(method: String, arguments: Map<*, *>?, callbackId: String?)
    }

    /**
     * Read when a hook starts, not when the source is added, so a delegate set later still reaches
     * bridged sources added earlier.
     */
    public var delegate: Delegate? = null

    /**
     * Maps each callback id to the deferred that a suspended hook awaits; an entry is removed when
     * it is answered.
     */
    private val pendingCallbacks = ConcurrentHashMap<String, CompletableDeferred<Any?>>()

    /**
     * Returns null for each known method. Bad arguments throw InvalidParametersException and an
     * unknown name throws UnknownMethodException.
     */
    public fun handleInvocation(method: String, arguments: Map<*, *>): Any? {
        when (method) {
            "startRecording" -> HeapInternal.start(context, arguments.required("optedIn"))
            "applyOptions" -> HeapInternal.applyOptions(
                arguments.required("environmentId"),
                arguments.required<Map<*, *>>("options").toOptions()
            )
            "pause" -> HeapInternal.pause()
            "resume" -> HeapInternal.resume()
            "optIn" -> HeapInternal.optIn()
            "optOut" -> HeapInternal.optOut()
            "maskTexts" -> HeapInternal.maskTexts(arguments.required("value"))
            "addSource" -> Heap.getHeapApi(context)
                .addSource(BridgedSource(arguments.required("name"), arguments.required("version")))
            else -> throw UnknownMethodException(method)
        }
        return null
    }

    /**
     * Completes the call waiting on [callbackId]; an unknown id is ignored.
     */
    public fun handleResult(callbackId: String, data: Any?, error: String?) {
        // remove, rather than get, makes a second answer for the same id a no-op.
        val pending = pendingCallbacks.remove(callbackId) ?: return
        // An error string becomes an IllegalStateException thrown from the awaiting hook, which
        // HeapApiImpl logs as a failed start.
        if (error != null) pending.completeExceptionally(IllegalStateException(error)) else pending.complete(data)
    }

    /**
     * Absent mask flags default to false, and an absent baseUri stays null, which keeps uploads
     * from being sent.
     */
    private fun Map<*, *>.toOptions(): Options = Options(
        maskAllAndroidTextInputs = optional("maskAllAndroidTextInputs") ?: false,
        maskAllAndroidLabels = optional("maskAllAndroidLabels") ?: false,
        baseUri = optional<String>("baseUri")?.let {
            try {
                URL(it)
            } catch (e: MalformedURLException) {
                throw InvalidParametersException("baseUri $it is not a URL.")
            }
        }
    )

    /**
     * A present value of the wrong type throws; for example, optedIn given as "yes" gives
     * "Argument optedIn is not a Boolean.". An absent key or a null value returns null.
     */
    private inline fun <reified T> Map<*, *>.optional(key: String): T? =
        this[key]?.let { it as? T ?: throw InvalidParametersException("Argument $key is not a ${T::class.simpleName}.") }

    /**
     * Absent and null are treated alike: both throw "Argument … is missing.".
     */
    private inline fun <reified T> Map<*, *>.required(key: String): T =
        optional(key) ?: throw InvalidParametersException("Argument $key is missing.")

    /**
     * Inner, so it shares the outer delegate and pendingCallbacks.
     */
    private inner class BridgedSource(
        override val name: String,
        override val version: String
    ) : Source {
        /**
         * Waits until the bridged runtime answers through [handleResult]; with no delegate it
         * returns at once.
         */
        override suspend fun onStartRecording(options: Options) {
            val delegate = delegate ?: return
            val callbackId = UUID.randomUUID().toString()
            // Registered before sendInvocation because the runtime may answer synchronously inside
            // that call.
            val result = CompletableDeferred<Any?>().also { pendingCallbacks[callbackId] = it }
            val optionsMap = mapOf(
                "baseUri" to options.baseUri?.toString(),
                "maskAllAndroidTextInputs" to options.maskAllAndroidTextInputs,
                "maskAllAndroidLabels" to options.maskAllAndroidLabels
            )
            delegate.sendInvocation("onStartRecording", mapOf("name" to name, "options" to optionsMap), callbackId)
            // Suspends until handleResult answers; an error answer throws here.
            result.await()
        }
    }
}

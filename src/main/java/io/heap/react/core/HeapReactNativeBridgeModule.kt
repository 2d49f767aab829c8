/*
 * A React Native module that relays calls between JavaScript and HeapBridgeSupport in both
 * directions. Calls from JavaScript (handleInvocation, handleResult) run on one background thread,
 * and handleInvocation settles the JavaScript promise with the outcome. Calls from the native side
 * arrive through sendInvocation and are emitted to JavaScript as "Invocation" events, but only
 * while listenerCount is above zero. addListener registers this module as the bridge delegate, and
 * invalidate shuts the worker down, after which new work is dropped.
 */
package io.heap.react.core

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Dynamic
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import io.heap.core.logs.HeapLogger
import io.heap.core.support.HeapBridgeSupport
import io.heap.core.support.InvalidParametersException
import io.heap.core.support.UnknownMethodException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

public class HeapReactNativeBridgeModule(
    reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext), HeapBridgeSupport.Delegate {
    public companion object {
        public const val NAME = "HeapReactNativeBridge"
    }

    public override fun getName(): String = NAME

    private val bridgeSupport = HeapBridgeSupport(reactContext)
    /**
     * Written by addListener and removeListeners and read on the worker thread in sendInvocation.
     */
    @Volatile private var listenerCount = 0

    public fun executeAsync(block: () -> Unit) {
        // Locking on the executor makes the shutdown check and the submit atomic with respect to
        // invalidate, so no task is submitted to an executor that is already shut down. Once it is
        // shut down, the block is silently discarded.
        synchronized(asyncExecutor) {
            if (!asyncExecutor.isShutdown) {
                asyncExecutor.execute {
                    @Suppress("TooGenericExceptionCaught")
                    try {
                        block()
                    } catch (death: ThreadDeath) {
                        // Every other error is logged instead of escaping the task.
                        throw death // This must always be rethrown.
                    } catch (e: Throwable) {
                        HeapLogger.error("Heap encountered an error in the runtime bridge", NAME, e)
                    }
                }
            }
        }
    }

    @ReactMethod
    public fun handleInvocation(method: String, arguments: ReadableMap, promise: Promise) {
        executeAsync {
            try {
                // Arguments become a plain Kotlin map first. A null result resolves the promise
                // with null, and any other result is converted with toWritable.
                val result = bridgeSupport.handleInvocation(method, arguments.toMap())
                promise.resolve(result?.toWritable())
            } catch (e: UnknownMethodException) {
                promise.reject(
                    "NOT_IMPLEMENTED",
                    "The method $method is not implemented in the Java runtime.",
                    e
                )
            } catch (e: InvalidParametersException) {
                promise.reject(
                    "BAD_ARGS",
                    "Invalid arguments sent to $method in the Java runtime. See logs for details.",
                    e
                )
            } catch (e: Throwable) {
                promise.reject(
                    "UNKNOWN",
                    "An unknown error occurred while calling $method in the Java runtime. " +
                        "See logs for details.",
                    e
                )
            }
        }
    }

    @ReactMethod
    public fun handleResult(callbackId: String, data: Dynamic?, error: String?) {
        executeAsync {
            // Numbers inside data arrive as Double, because toAny reads them that way.
            bridgeSupport.handleResult(callbackId, data?.toAny(), error)
        }
    }

    @ReactMethod
    public fun addListener(@Suppress("UNUSED_PARAMETER") eventName: String) {
        // The delegate is assigned only when the count is zero. removeListeners never clears it.
        if (listenerCount == 0) bridgeSupport.delegate = this
        listenerCount += 1
    }

    @ReactMethod
    public fun removeListeners(count: Int) {
        // Once the count reaches zero, sendInvocation stops emitting events.
        listenerCount -= count
    }

    override fun sendInvocation(
        method: String,
        arguments: Map<*, *>?,
        callbackId: String?
    ) {
        executeAsync {
            // With no listeners the event would reach no one. Instead, a non-null callbackId gets
            // an error result at once, and an invocation without a callbackId is simply dropped.
            if (listenerCount == 0) {
                callbackId?.let {
                    bridgeSupport.handleResult(
                        callbackId = callbackId,
                        data = null,
                        error = "Bridge has no listeners."
                    )
                }
                // This returns from the lambda only, not from sendInvocation.
                return@executeAsync
            }

            @Suppress("TooGenericExceptionCaught")
            try {
                reactApplicationContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit("Invocation", Arguments.createMap().apply {
                        // The payload always carries type and method. The arguments and callbackId
                        // keys are left out entirely when they are null.
                        putString("type", "invocation")
                        putString("method", method)
                        arguments?.let { putMap("arguments", it.toWritableMap()) }
                        callbackId?.let { putString("callbackId", callbackId) }
                    })
            } catch (e: Throwable) {
                // If emission fails, the callback is answered with the exception text so that it
                // still gets a result.
                callbackId?.let {
                    bridgeSupport.handleResult(
                        callbackId = callbackId,
                        data = null,
                        error = "Sending invocation failed with $e."
                    )
                }
            }
        }
    }

    /**
     * Stops the worker thread when the host tears the module down, for example on a reload.
     */
    public override fun invalidate() {
        synchronized(asyncExecutor) { asyncExecutor.shutdown() }
    }

    /**
     * A single thread runs the tasks one at a time in the order they were submitted. The executor
     * is created on first use.
     */
    private val asyncExecutor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }
}

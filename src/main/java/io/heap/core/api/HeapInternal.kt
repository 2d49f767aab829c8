/*
 * Provides static entry points that forward to the current HeapApi or to MessageUploader. Every
 * call first runs fault injection and returns early once Bailer has bailed. Any Throwable except
 * ThreadDeath goes to Bailer.bail instead of reaching the caller. Options applied before an API
 * exists are held and replayed by start after recording begins.
 */
package io.heap.core.api

import android.content.Context
import android.os.Build
import io.heap.core.Heap
import io.heap.core.Options
import io.heap.core.api.contract.HeapApi
import io.heap.core.api.model.InteractionType
import io.heap.core.api.plugin.model.SourceInfo
import io.heap.core.common.bail.Bailer
import io.heap.core.common.bail.FaultInjector
import io.heap.core.upload.contract.ExternalNetworkClient
import io.heap.core.upload.util.MessageUploader
import java.util.Date

object HeapInternal {
    /**
     * Read from Heap on every access. While it is null, calls are silently skipped, except
     * applyOptions, which buffers.
     */
    private val heapApi: HeapApi?
        get() = Heap.heapApi

    /**
     * Holds only the latest environment id and options passed while heapApi was null; start
     * applies this value and then clears it.
     */
    private var preStartOptions: Pair<String, Options>? = null

    var optionsOverrides: Options? = null

    fun maskTexts(value: Boolean) {
        try {
            FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT)
            if (Bailer.hasBailed()) return

            // Both masking flags follow value, and the rest of Options keeps its defaults.
            optionsOverrides = Options(
                maskAllAndroidTextInputs = value,
                maskAllAndroidLabels = value
            )

            heapApi?.applyMaskTextOptions(Date())
        } catch (death: ThreadDeath) {
            throw death
        } catch (e: Throwable) {
            Bailer.bail(e)
        }
    }

    @JvmStatic
    fun start(context: Context, optedIn: Boolean) {
        try {
            FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT)
            if (Bailer.hasBailed()) return

            // Unlike the other methods, start obtains the API from the context rather than the
            // nullable heapApi, and it begins recording before buffered options are replayed.
            Heap.getHeapApi(context).startRecording(optedIn)

            preStartOptions?.let {
                applyOptions(it.first, it.second)
                preStartOptions = null
            }
        } catch (death: ThreadDeath) {
            throw death
        } catch (e: Throwable) {
            Bailer.bail(e)
        }
    }

    /**
     * Apply options for a given environmentId.
     *
     * If Heap has not been started yet, the options are kept and applied on [start].
     */
    @JvmStatic
    fun applyOptions(environmentId: String, options: Options) {
        try {
            FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT)
            if (Bailer.hasBailed()) return

            // When heapApi is null, the pair is stored for start, and a second call before start
            // replaces the first.
            heapApi?.applyOptions(environmentId, options) ?: run { preStartOptions = environmentId to options }
        } catch (death: ThreadDeath) {
            throw death
        } catch (e: Throwable) {
            Bailer.bail(e)
        }
    }

    @JvmStatic
    fun pause() {
        try {
            FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT)
            if (Bailer.hasBailed()) return

            heapApi?.pause()
        } catch (death: ThreadDeath) {
            throw death
        } catch (e: Throwable) {
            Bailer.bail(e)
        }
    }

    @JvmStatic
    fun resume() {
        try {
            FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT)
            if (Bailer.hasBailed()) return

            heapApi?.resume()
        } catch (death: ThreadDeath) {
            throw death
        } catch (e: Throwable) {
            Bailer.bail(e)
        }
    }

    @JvmStatic
    fun optIn() {
        try {
            FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT)
            if (Bailer.hasBailed()) return

            heapApi?.optIn()
        } catch (death: ThreadDeath) {
            throw death
        } catch (e: Throwable) {
            Bailer.bail(e)
        }
    }

    @JvmStatic
    fun optOut() {
        try {
            FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT)
            if (Bailer.hasBailed()) return

            heapApi?.optOut()
        } catch (death: ThreadDeath) {
            throw death
        } catch (e: Throwable) {
            Bailer.bail(e)
        }
    }

    fun setExternalNetworkClient(externalNetworkClient: ExternalNetworkClient?) {
        try {
            FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT)
            if (Bailer.hasBailed()) return

            // Goes straight to MessageUploader, so it works whether or not heapApi is present.
            MessageUploader.setExternalNetworkClient(externalNetworkClient)
        } catch (death: ThreadDeath) {
            throw death
        } catch (e: Throwable) {
            Bailer.bail(e)
        }
    }

    /**
     * JvmOverloads adds a Java overload without targetText, which then defaults to null.
     */
    @JvmStatic
    @JvmOverloads
    fun trackWebViewInteraction(
        interactionType: InteractionType,
        hierarchy: String,
        targetText: String? = null
    ) {
        try {
            FaultInjector.injectFault(FaultInjector.Type.HEAP_API_CALL_FAULT)
            if (Bailer.hasBailed()) return

            // The raw hierarchy string and target text are passed through unparsed, together with
            // the shared webview source info.
            heapApi?.trackWebViewInteraction(interactionType, hierarchy, targetText, webViewSourceInfo)
        } catch (death: ThreadDeath) {
            throw death
        } catch (e: Throwable) {
            Bailer.bail(e)
        }
    }

    /**
     * Built once at object initialisation; the third value embeds the device release, e.g.
     * "Android 14".
     */
    private val webViewSourceInfo = SourceInfo(
        "webview_bridge",
        "0.8.8",
        "Android %s".format(Build.VERSION.RELEASE),
        emptyMap()
    )
}

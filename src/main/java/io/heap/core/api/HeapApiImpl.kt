/*
 * Holds the recording state and options behind the HeapApi calls, and turns web view interactions
 * into JSON uploads. applyOptions stores the environment and options. startRecording passes the
 * current options to the registered sources on background coroutines. trackWebViewInteraction
 * checks the flags, builds a message and hands it to MessageUploader. Each flag is its own
 * volatile field, so any thread sees the latest write to it.
 */
package io.heap.core.api

import android.app.Application
import io.heap.core.Options
import io.heap.core.api.contract.HeapApi
import io.heap.core.api.model.InteractionType
import io.heap.core.api.plugin.contract.Source
import io.heap.core.api.plugin.model.SourceInfo
import io.heap.core.logs.HeapLogger
import io.heap.core.telemetry.TelemetrySource
import io.heap.core.upload.util.MessageUploader
import java.net.URL
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The one [HeapApi], created by [io.heap.core.Heap.getHeapApi]. Source hooks and uploads run off
 * the caller's thread.
 */
internal class HeapApiImpl(application: Application) : HeapApi {
    /**
     * SupervisorJob keeps one failed hook or upload from cancelling the scope's other coroutines.
     * Dispatchers.IO suits blocking network calls and hooks that wait on a bridge.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Copy-on-write lets startRecording iterate while addSource appends from another thread. The
     * telemetry source is registered before any other.
     */
    private val sources = CopyOnWriteArrayList<Source>(listOf(TelemetrySource(application)))

    @Volatile private var environmentId: String? = null
    @Volatile private var options = Options()
    @Volatile private var recording = false
    @Volatile private var optedIn = false
    @Volatile private var paused = false

    override fun startRecording(optedIn: Boolean) {
        recording = true
        this.optedIn = optedIn
        // Read once, so every source launched below gets the same options even if applyOptions
        // runs in the meantime.
        val options = options
        // Each source gets its own coroutine, so a slow hook, such as a bridged one awaiting an
        // answer, does not delay the others. Only sources present now are told; one added later is
        // not.
        for (source in sources) {
            scope.launch {
                try {
                    source.onStartRecording(options)
                    HeapLogger.trace("Started recording.", source.name)
                } catch (e: Exception) {
                    HeapLogger.error("Failed to start recording.", source.name, e)
                }
            }
        }
    }

    override fun applyOptions(environmentId: String, options: Options) {
        this.environmentId = environmentId
        // Overrides are re-applied here so that masking set through them survives a later
        // applyOptions.
        this.options = options.withOverrides()
    }

    override fun applyMaskTextOptions(timestamp: Date) {
        // Re-derives the mask flags on the stored options from the current overrides; environment
        // and baseUri stay as they were.
        options = options.withOverrides()
    }

    /**
     * The mask flags of [HeapInternal.optionsOverrides], when set, replace the given ones.
     */
    private fun Options.withOverrides(): Options = HeapInternal.optionsOverrides?.let {
        // copy keeps baseUri and changes only the two mask flags.
        copy(maskAllAndroidTextInputs = it.maskAllAndroidTextInputs, maskAllAndroidLabels = it.maskAllAndroidLabels)
    } ?: this

    override fun pause() {
        paused = true
    }

    override fun resume() {
        paused = false
    }

    override fun optIn() {
        optedIn = true
    }

    override fun optOut() {
        optedIn = false
    }

    override fun trackWebViewInteraction(
        interactionType: InteractionType,
        hierarchy: String,
        targetText: String?,
        sourceInfo: SourceInfo
    ) {
        // Each volatile field is read once, so the checks below and the message built from them
        // agree even if another thread changes them in between.
        val options = options
        val environmentId = environmentId
        val baseUri = options.baseUri
        // Nothing is sent unless recording has started, the user is opted in, nothing is paused,
        // and both an environment and a baseUri are set.
        if (!recording || !optedIn || paused || environmentId == null || baseUri == null) {
            HeapLogger.debug("Web view interaction dropped: not recording, opted out, paused or not configured.")
            return
        }
        // With maskAllAndroidLabels on, the target text is passed as null, so the node carries no
        // text.
        val node = hierarchy.extractTargetNodeInfo(targetText.takeUnless { options.maskAllAndroidLabels })
        if (node == null) {
            HeapLogger.debug("Web view interaction dropped: no target node in $hierarchy.")
            return
        }
        // time is milliseconds since the epoch at the moment of the call. org.json's put drops a
        // key whose value is null, so missing node fields are left out of the message rather than
        // sent as null.
        val message = JSONObject()
            .put("environmentId", environmentId)
            .put("type", interactionType.name)
            .put("time", System.currentTimeMillis())
            .put(
                "source", JSONObject()
                    .put("name", sourceInfo.name)
                    .put("version", sourceInfo.version)
                    .put("platform", sourceInfo.platform)
                    .put("properties", JSONObject(sourceInfo.properties))
            )
            .put(
                "node", JSONObject()
                    .put("nodeName", node.nodeName)
                    .put("nodeText", node.nodeText)
                    .put("accessibilityLabel", node.accessibilityLabel)
                    .put("id", node.id)
                    .put("nodeHtmlClass", node.nodeHtmlClass)
                    .put("href", node.href)
                    .put("attributes", JSONObject(node.attributes))
            )
        // The upload runs off the caller's thread. URL(baseUri, "track") resolves relative to the
        // base: a base path of /v1/ gives /v1/track, while /v1 without the slash gives /track.
        scope.launch {
            MessageUploader.upload(
                URL(baseUri, "track"),
                message.toString().toByteArray(),
                mapOf("Content-Type" to "application/json")
            )
        }
    }

    override fun addSource(source: Source) {
        sources += source
    }
}

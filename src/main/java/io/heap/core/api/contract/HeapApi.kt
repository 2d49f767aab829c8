/*
 * Declares the public calls of the recording core, implemented by HeapApiImpl: environment and
 * options, starting recording, the pause and opt-in switches, web view interactions and adding
 * plugin sources.
 */
package io.heap.core.api.contract

import io.heap.core.Options
import io.heap.core.api.model.InteractionType
import io.heap.core.api.plugin.contract.Source
import io.heap.core.api.plugin.model.SourceInfo
import java.util.Date

interface HeapApi {
    fun startRecording(optedIn: Boolean)

    fun applyOptions(environmentId: String, options: Options)

    fun applyMaskTextOptions(timestamp: Date)

    fun pause()

    fun resume()

    fun optIn()

    fun optOut()

    fun trackWebViewInteraction(
        interactionType: InteractionType,
        hierarchy: String,
        targetText: String?,
        sourceInfo: SourceInfo
    )

    fun addSource(source: Source)
}

package io.heap.core.api.plugin.contract

import io.heap.core.Options
import io.heap.core.api.contract.ActivityInfo
import io.heap.core.api.plugin.model.Pageview
import java.util.Date

/**
 * A plugin that Heap tells of recording and lifecycle events; a hook it doesn't override does
 * nothing, and it produces no pageviews.
 */
public interface Source {
    public val name: String
    public val version: String

    /**
     * This is the only hook without a default. HeapApiImpl runs it on an IO coroutine and logs any
     * exception it throws instead of rethrowing it.
     */
    public suspend fun onStartRecording(options: Options)

    public suspend fun onStopRecording() {}

    public suspend fun onSessionStart(sessionId: String, timestamp: Date, foregrounded: Boolean) {}

    public suspend fun onApplicationForegrounded(timestamp: Date) {}

    public suspend fun onApplicationBackgrounded(timestamp: Date) {}

    public suspend fun onActivityForegrounded(activity: ActivityInfo, timestamp: Date) {}

    /**
     * Null means this source has no pageview to offer.
     */
    public suspend fun activePageview(sessionId: String, timestamp: Date): Pageview? = null

    public suspend fun reissuePageview(pageview: Pageview, sessionId: String, timestamp: Date): Pageview? = null
}

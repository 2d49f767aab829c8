/*
 * Registers as a source named "telemetry" whose only work happens when recording starts: it looks
 * up a bridge class by name through reflection, builds an instance with its no-argument
 * constructor and calls one method with the application. Every other lifecycle callback does
 * nothing, and both pageview queries return null, so this source never supplies a pageview.
 */
package io.heap.core.telemetry

import android.app.Application
import io.heap.core.Options
import io.heap.core.api.contract.ActivityInfo
import io.heap.core.api.plugin.contract.Source
import io.heap.core.api.plugin.model.Pageview
import io.heap.core.logs.HeapLogger
import java.util.Date

public class TelemetrySource(
    public val application: Application
) : Source {
    override val name: String = "telemetry"
    override val version: String = "0.8.8"

    /**
     * Any failure here is caught as Throwable and only logged at trace level, so recording start
     * goes ahead whether or not the class exists. Such failures include a missing class or method,
     * a constructor that throws, or the invoked method throwing.
     */
    override suspend fun onStartRecording(options: Options) {
        try {
            val telemetryClass = Class.forName("com.contentsquare.android.api.bridge.telemetry.TelemetryInterface")
            val method = telemetryClass.getDeclaredMethod("notifyPAisStarted", Application::class.java)
            val telemetryInstanceObject = telemetryClass.getDeclaredConstructor().newInstance()
            method.invoke(telemetryInstanceObject, application)
        } catch (e: Throwable) {
            HeapLogger.trace("TelemetryInterface not present. Ignoring attempt to send telemetry data.", name, e)
        }
    }

    override suspend fun onStopRecording() {}

    override suspend fun onSessionStart(sessionId: String, timestamp: Date, foregrounded: Boolean) {}

    override suspend fun onApplicationForegrounded(timestamp: Date) {}

    override suspend fun onApplicationBackgrounded(timestamp: Date) {}

    override suspend fun onActivityForegrounded(activity: ActivityInfo, timestamp: Date) {}

    override suspend fun activePageview(sessionId: String, timestamp: Date): Pageview? = null

    override suspend fun reissuePageview(pageview: Pageview, sessionId: String, timestamp: Date): Pageview? = null
}

package com.contentsquare.android.api.bridge.telemetry

import android.app.Application
import java.util.concurrent.CompletableFuture

/**
 * Test-only class under the name that TelemetrySource looks up.
 */
class TelemetryInterface {
    fun notifyPAisStarted(application: Application) {
        started.complete(application)
    }

    companion object {
        /**
         * Completed by the call that TelemetrySource makes, so tests can wait for the application
         * it passed.
         */
        val started = CompletableFuture<Application>()
    }
}

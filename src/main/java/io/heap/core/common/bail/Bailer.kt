package io.heap.core.common.bail

import io.heap.core.logs.HeapLogger

/**
 * Once bailed, Heap stays off for the rest of the process.
 */
object Bailer {
    @Volatile
    private var bailed = false

    fun hasBailed(): Boolean = bailed

    /**
     * Nothing resets bailed, so hasBailed stays true once this has run.
     */
    fun bail(cause: Throwable) {
        bailed = true
        HeapLogger.error("Heap encountered an unexpected error and has shut down.", cause = cause)
    }
}

/*
 * Writes log lines to Logcat under the one tag "Heap" at verbose, debug or error level. When a
 * source name is given, it is put in brackets before the message, as in "[listened] Started
 * recording.".
 */
package io.heap.core.logs

import android.util.Log

public object HeapLogger {
    private const val TAG = "Heap"

    public fun trace(message: String, source: String? = null, cause: Throwable? = null) {
        Log.v(TAG, format(message, source), cause)
    }

    public fun debug(message: String, source: String? = null, cause: Throwable? = null) {
        Log.d(TAG, format(message, source), cause)
    }

    public fun error(message: String, source: String? = null, cause: Throwable? = null) {
        Log.e(TAG, format(message, source), cause)
    }

    private fun format(message: String, source: String?) = source?.let { "[$it] $message" } ?: message
}

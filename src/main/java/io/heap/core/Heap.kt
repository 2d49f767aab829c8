package io.heap.core

import android.app.Application
import android.content.Context
import io.heap.core.api.HeapApiImpl
import io.heap.core.api.contract.HeapApi

object Heap {
    /**
     * Null until [getHeapApi] creates the one API implementation for the application.
     */
    @Volatile
    var heapApi: HeapApi? = null
        private set

    /**
     * Synchronized so that two first callers can't each build an implementation; every later call
     * returns the same one.
     */
    @Synchronized
    fun getHeapApi(context: Context): HeapApi =
        heapApi ?: HeapApiImpl(context.applicationContext as Application).also { heapApi = it }
}

package io.heap.core.common.bail

import java.util.concurrent.ConcurrentHashMap

/**
 * Throws at the marked places for the faults that a test enables; with none enabled it does
 * nothing.
 */
object FaultInjector {
    enum class Type { HEAP_API_CALL_FAULT }

    /**
     * A concurrent set, so tests can change it while background threads check it.
     */
    val enabledFaults: MutableSet<Type> = ConcurrentHashMap.newKeySet()

    fun injectFault(type: Type) {
        if (type in enabledFaults) throw IllegalStateException("Injected fault: $type")
    }
}

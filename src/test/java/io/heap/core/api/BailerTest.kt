/*
 * Checks that an enabled fault makes a core call bail, and that after a bail, start creates no
 * HeapApi.
 */
package io.heap.core.api

import io.heap.core.Heap
import io.heap.core.Options
import io.heap.core.common.bail.Bailer
import io.heap.core.common.bail.FaultInjector
import java.net.URL
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BailerTest {
    @Test
    fun `an injected fault bails and later calls are ignored`() {
        // The fault set is process-wide, so it is cleared below before the next call.
        FaultInjector.enabledFaults += FaultInjector.Type.HEAP_API_CALL_FAULT
        HeapInternal.applyOptions("env-1", Options(baseUri = URL("https://uploads.example/")))
        assertTrue(Bailer.hasBailed())

        FaultInjector.enabledFaults.clear()
        HeapInternal.start(RuntimeEnvironment.getApplication(), true)
        // heapApi stays null, which shows that start built nothing after the bail.
        assertNull(Heap.heapApi)
    }
}

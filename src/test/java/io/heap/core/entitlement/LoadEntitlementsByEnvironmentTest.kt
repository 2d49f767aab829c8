/*
 * Checks that loadEntitlementsByEnvironment finds providers on the test classpath and keys their
 * entitlements by environment.
 */
package io.heap.core.entitlement

import io.heap.core.entitlement.contract.EntitlementProvider
import io.heap.core.entitlement.model.Entitlement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class LoadEntitlementsByEnvironmentTest {
    @Test
    fun `providers registered on the classpath are found by environment`() {
        assertEquals(mapOf("env-1" to listOf(Entitlement("webview"))), runBlocking { loadEntitlementsByEnvironment() })
    }
}

/**
 * Needs a public no-argument constructor so that ServiceLoader can create it.
 */
class TestEntitlementProvider : EntitlementProvider {
    override val environment = "env-1"
    override val entitlements = listOf(Entitlement("webview"))
}

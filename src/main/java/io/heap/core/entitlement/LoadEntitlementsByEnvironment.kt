/*
 * Finds EntitlementProvider implementations with ServiceLoader through the receiver's class loader
 * and maps each provider's environment to its entitlements; for duplicate environments, the later
 * provider replaces the earlier one.
 */
package io.heap.core.entitlement

import io.heap.core.entitlement.contract.EntitlementProvider
import io.heap.core.entitlement.model.Entitlement
import java.util.ServiceLoader
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.loadEntitlementsByEnvironment(): Map<String, List<Entitlement>>? {
    val loader = ServiceLoader.load(EntitlementProvider::class.java, javaClass.classLoader)

    return loader?.associate { provider -> provider.environment to provider.entitlements }
}

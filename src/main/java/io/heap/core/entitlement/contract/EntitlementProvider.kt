package io.heap.core.entitlement.contract

import io.heap.core.entitlement.model.Entitlement

/**
 * Supplied through ServiceLoader by the caller's classpath.
 */
public interface EntitlementProvider {
    /**
     * The environment id that these entitlements are grouped under when providers are loaded.
     */
    public val environment: String
    public val entitlements: List<Entitlement>
}

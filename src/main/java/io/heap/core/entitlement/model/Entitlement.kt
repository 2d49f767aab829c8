/*
 * Names one entitlement that an EntitlementProvider grants an environment.
 */
package io.heap.core.entitlement.model

public data class Entitlement(val name: String)

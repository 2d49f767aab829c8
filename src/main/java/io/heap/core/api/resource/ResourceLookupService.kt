package io.heap.core.api.resource

/**
 * Looks up the resource that a displayed string belongs to.
 */
interface ResourceLookupService {
    /**
     * Retrieves a fully qualified resource identifier (below) for the given string.
     * appId:type/id
     */
    fun getFullResourceName(searchValue: String): String?

    /**
     * Used to request a [ResourceLookupService] so the provider can decide to lazily create/cache
     * the instance or use a singleton instance
     */
    interface Provider {
        /**
         * Returns a [ResourceLookupService] instance, either a new one or a cached/singleton one.
         */
        fun getResourceLookupService(): ResourceLookupService
    }
}

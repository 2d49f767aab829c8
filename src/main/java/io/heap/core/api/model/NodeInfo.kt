/*
 * Describes an interaction's target element as an immutable data class, with a Builder that sets
 * one field at a time.
 */
package io.heap.core.api.model

/**
 * Describes the element or view that an interaction targets.
 */
data class NodeInfo(
    val nodeName: String,
    val nodeText: String?,
    val accessibilityLabel: String?,
    val id: String?,
    val nodeHtmlClass: String?,
    val href: String?,
    val attributes: Map<String, String>
) {
    /**
     * Starts with an empty nodeName and every optional field null. build snapshots the attributes
     * with toMap, so later putAllAttributes calls on the same builder do not change a NodeInfo
     * already built.
     */
    class Builder {
        private var nodeName = ""
        private var nodeText: String? = null
        private var accessibilityLabel: String? = null
        private var id: String? = null
        private var nodeHtmlClass: String? = null
        private var href: String? = null
        private val attributes = mutableMapOf<String, String>()

        fun setNodeName(value: String) = apply { nodeName = value }

        fun setNodeText(value: String) = apply { nodeText = value }

        fun setAccessibilityLabel(value: String) = apply { accessibilityLabel = value }

        fun setId(value: String) = apply { id = value }

        fun setNodeHtmlClass(value: String) = apply { nodeHtmlClass = value }

        fun setHref(value: String) = apply { href = value }

        /**
         * A later value replaces an earlier one for the same key.
         */
        fun putAllAttributes(values: Map<String, String>) = apply { attributes.putAll(values) }

        fun build() = NodeInfo(nodeName, nodeText, accessibilityLabel, id, nodeHtmlClass, href, attributes.toMap())
    }
}

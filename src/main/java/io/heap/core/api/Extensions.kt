/*
 * Builds NodeInfo descriptions of interaction targets, either from a native View (class name,
 * optional text and label, resource-name id) or from a webview hierarchy string whose last segment
 * gives the target's tag, id and classes.
 */
package io.heap.core.api

import android.content.res.Resources
import android.view.View
import io.heap.core.api.model.NodeInfo

/**
 * Captures the key and optional value of each ";[key=value];" or ";[key];" entry; the lazy value
 * stops at the first "];".
 */
private val HIERARCHY_ATTRIBUTES_REGEX = """(?<=;\[)([^=\]]+)(?:=(.*?))?(?=];)""".toRegex()

fun View.toNodeInfo(
    text: String? = null,
    accessibilityLabel: String? = null
): NodeInfo = NodeInfo.Builder()
    .setNodeName(this::class.java.name)
    .apply {
        if (text != null) setNodeText(text)
        if (accessibilityLabel != null) setAccessibilityLabel(accessibilityLabel)
        getViewId(this@toNodeInfo)?.let { setId(it) }
    }
    .build()

/**
 * Resource lookup throws for ids with no resource entry, and such views simply get no id.
 */
private fun getViewId(view: View): String? = try {
    view.resources?.getResourceName(view.id)
} catch (e: Resources.NotFoundException) {
    null
}

fun String.extractTargetNodeInfo(targetText: String? = null): NodeInfo? {
    if (isBlank()) return null
    // The last non-blank segment describes the target element.
    val tagAttributes = "|${this}@".split("|@")
        .last { !it.isBlank() }
    // Segments are framed as "@...|". The added "|" or "@" survives only when that framing is
    // missing, so "@html;|@a;#nav;.btn;|" yields "a;#nav;.btn;" while a bare "div;" is rejected.
    if (tagAttributes.startsWith("|") || tagAttributes.endsWith("@")) return null

    // Tag name, then an optional "#id;", then any ".class;" entries.
    val match = Regex("([^;]+);?(?:#([^;]+);)?((?:\\.[^;]+;)*).*").find(tagAttributes) ?: return null
    val nodeName = match.groups[1]?.value ?: return null

    val idAttribute = match.groups[2]?.value

    // For "a;#nav;.btn;.big;", group 3 is ".btn;.big;", which becomes ["btn","big"] and later "btn
    // big".
    val classAttribute: List<String>? = match.groups[3]?.value
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.split(";")
        ?.filter { it.isNotEmpty() }
        ?.map { it.drop(1) }

    // Attributes come from the whole hierarchy, so ancestors' entries are included and a later
    // duplicate key wins.
    val attributes = extractHierarchyAttributes(this)
    val htmlHref = attributes["href"]

    return NodeInfo.Builder()
        .setNodeName(nodeName)
        .putAllAttributes(attributes)
        .apply {
            if (targetText != null) setNodeText(targetText)
            idAttribute?.let { setId(it) }
            classAttribute?.let { setNodeHtmlClass(it.joinToString(" ").trim()) }
            htmlHref?.let { setHref(it) }
    }
    .build()
}

private fun extractHierarchyAttributes(hierarchy: String): Map<String, String>  =
    HIERARCHY_ATTRIBUTES_REGEX
        .findAll(hierarchy)
        .mapNotNull { matchResult ->
            val key = matchResult.groups[1]?.value ?: return@mapNotNull null
            // A bare "[key]" entry maps to an empty value.
            val value = matchResult.groups[2]?.value ?: ""
            key to value
        }
        .toMap()

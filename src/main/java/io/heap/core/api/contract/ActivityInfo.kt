/*
 * Marker type with no members, passed to Source.onActivityForegrounded.
 */
package io.heap.core.api.contract

public interface ActivityInfo

/*
 * Opaque pageview value passed between sources and the recording core.
 */
package io.heap.core.api.plugin.model

public class Pageview

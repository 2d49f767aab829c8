package io.heap.core.api.model

/**
 * The interactions a web view reports.
 */
enum class InteractionType { CLICK, CHANGE, SUBMIT }

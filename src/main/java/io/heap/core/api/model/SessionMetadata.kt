/*
 * Holds a session's id, its user id and an optional identity.
 */
package io.heap.core.api.model

data class SessionMetadata(
    val sessionId: String,
    val userId: String,
    val identity: String?
)

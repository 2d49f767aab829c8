/*
 * Contract for a network client supplied from outside, which sends one request and returns an Int.
 */
package io.heap.core.upload.contract

public interface ExternalNetworkClient {
    public enum class RequestMethod { GET, POST }

    public fun uploadMessage(
        endpoint: String,
        payload: ByteArray? = null,
        headers: Map<String, String> = mapOf(),
        method: RequestMethod = RequestMethod.POST
    ): Int
}

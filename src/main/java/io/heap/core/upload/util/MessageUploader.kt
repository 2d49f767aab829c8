/*
 * Sends a payload with headers to a URL and reports success as a Boolean. When an external client
 * is set, it does the request and returns the status; otherwise HttpURLConnection posts the
 * payload. Both a thrown exception and a non-2xx status give false and a log line.
 */
package io.heap.core.upload.util

import io.heap.core.logs.HeapLogger
import io.heap.core.upload.contract.ExternalNetworkClient
import java.net.HttpURLConnection
import java.net.URL

/**
 * Uploads through the external network client when one is set, else through a plain POST.
 */
public object MessageUploader {
    @Volatile
    private var externalNetworkClient: ExternalNetworkClient? = null

    public fun setExternalNetworkClient(externalNetworkClient: ExternalNetworkClient?) {
        this.externalNetworkClient = externalNetworkClient
    }

    /**
     * Returns whether the upload succeeded, which is a 2xx status.
     */
    public fun upload(url: URL, payload: ByteArray, headers: Map<String, String>): Boolean {
        val status = try {
            // The elvis falls through only when no client is set, since uploadMessage returns a
            // status.
            externalNetworkClient?.uploadMessage(url.toString(), payload, headers) ?: post(url, payload, headers)
        } catch (e: Exception) {
            HeapLogger.error("Upload to $url failed.", cause = e)
            return false
        }
        if (status !in 200..299) HeapLogger.error("Upload to $url failed with status $status.")
        return status in 200..299
    }

    private fun post(url: URL, payload: ByteArray, headers: Map<String, String>): Int {
        val connection = url.openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            headers.forEach(connection::setRequestProperty)
            // responseCode blocks until the server answers; its failures are caught in upload.
            connection.outputStream.use { it.write(payload) }
            connection.responseCode
        } finally {
            connection.disconnect()
        }
    }
}

/*
 * Errors the bridge raises for an unknown method name or bad arguments.
 */
package io.heap.core.support

public class UnknownMethodException(method: String) : Exception("Unknown method: $method")

public class InvalidParametersException(message: String) : Exception(message)

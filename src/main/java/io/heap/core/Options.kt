package io.heap.core

import java.net.URL

/**
 * [baseUri] says where uploads go; nothing is uploaded while it is null.
 */
data class Options(
    val maskAllAndroidTextInputs: Boolean = false,
    val maskAllAndroidLabels: Boolean = false,
    val baseUri: URL? = null
)

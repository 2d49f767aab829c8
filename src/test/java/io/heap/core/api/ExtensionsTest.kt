/*
 * Tests parsing a web view hierarchy string into a NodeInfo and converting an Android View.
 */
package io.heap.core.api

import android.view.View
import io.heap.core.api.model.NodeInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExtensionsTest {
    @Test
    fun `extractTargetNodeInfo reads the last segment and the hierarchy's attributes`() {
        // Expected: the last "|"-ended segment gives name a, id buy and the classes joined by a
        // space. A bracketed attribute without a value maps to an empty string.
        val node = "@div;.page;|@a;#buy;.btn;.primary;[href=/cart];[data-track];|".extractTargetNodeInfo("Buy")
        val attributes = mapOf("href" to "/cart", "data-track" to "")
        assertEquals(NodeInfo("a", "Buy", null, "buy", "btn primary", "/cart", attributes), node)
    }

    @Test
    fun `a blank or unwrapped hierarchy gives no node`() {
        assertNull(" ".extractTargetNodeInfo())
        // Segments without the "@" name marker give null.
        assertNull("div;|a;#buy;".extractTargetNodeInfo())
    }

    @Test
    fun `toNodeInfo names a framework id and leaves out a missing one`() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("android:id/text1", View(context).apply { id = android.R.id.text1 }.toNodeInfo().id)
        // A View with no id set is expected to give a null id.
        assertNull(View(context).toNodeInfo().id)
    }
}

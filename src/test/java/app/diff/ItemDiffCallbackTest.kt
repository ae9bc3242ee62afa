/*
 * Builds one-item groups, group "g" holding landscape "l1", that differ only in title or
 * visibility. At position 0 of ItemDiffCallback, identical data must have the same contents, a new
 * title must change the contents, and hiding the group must make it a different item.
 */
package app.diff

import items.ItemGroup
import items.LandscapeItem
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ItemDiffCallbackTest {
    private fun group(visible: Boolean, title: String) = ItemGroup("g", "Group").also { g ->
        g.visible = visible
        g.items.add(LandscapeItem("l1", "g").also { it.title = title })
    }

    @Test
    fun rowsChangeWithTheirTextsOrTheGroupsVisibility() {
        val old = group(true, "Village")
        assertTrue(ItemDiffCallback(old, old).areContentsTheSame(0, 0))
        assertFalse(ItemDiffCallback(old, group(true, "Town")).areContentsTheSame(0, 0))
        assertFalse(ItemDiffCallback(old, group(false, "Village")).areItemsTheSame(0, 0))
    }
}

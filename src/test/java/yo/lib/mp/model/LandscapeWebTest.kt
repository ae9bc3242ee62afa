package yo.lib.mp.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.lib.mp.model.landscape.api.common.LandscapeWebClient

@RunWith(RobolectricTestRunner::class)
class LandscapeWebTest {
    @Test
    fun likesAndDislikesAreCountedByTheServer() {
        ModelTestUtil.startServers()
        val client = LandscapeWebClient()
        val before = client.getInfo("3102")!!
        assertEquals("City roofs", before.name)
        assertEquals(before.likes + 1, client.like("3102")!!.likes)
        val after = client.dislike("3102")!!
        assertEquals(before.dislikes + 1, after.dislikes)
        assertEquals(before.likes + 1, after.likes)
        assertNull(client.getInfo("no-such"))
    }
}

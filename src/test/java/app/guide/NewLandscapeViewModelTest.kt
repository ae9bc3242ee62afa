/*
 * These tests build showcase groups and landscape infos by hand in the shared singletons, then
 * read the category list that NewLandscapeViewModel composes from them. They also check what
 * onGuideFinish marks as notified. clear empties both singletons after each test, because the next
 * test's model reads the same global state.
 */
package app.guide

import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.showcase.GroupModel
import yo.lib.mp.model.landscape.showcase.ServerGroupModel
import yo.lib.mp.model.landscape.showcase.ShowcaseLandscapeModel

// A plain application: the view model runs without starting the host.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NewLandscapeViewModelTest {
    /**
     * The server model lists the group's landscapes by short id. localModel.isNew is what makes
     * the group count as new.
     */
    private fun group(id: Long, name: String, isNew: Boolean, vararg landscapes: Int) = GroupModel().also {
        it.groupId = id
        it.serverModel = ServerGroupModel(id, name, landscapes.map { l -> ShowcaseLandscapeModel(l) })
        it.localModel.isNew = isNew
    }

    /**
     * Each info is put into LandscapeInfoCollection, where the view model looks it up.
     */
    private fun info(shortId: Int, isNew: Boolean) =
        LandscapeInfo(LandscapeServer.resolvePhotoLandscapeUrl(shortId.toString())).also { it.isNew = isNew; LandscapeInfoCollection.put(it) }

    @After
    fun clear() {
        YoModel.showcaseRepo.getShowcaseModel().groups.clear()
        LandscapeInfoCollection.clear()
    }

    @Test
    fun newGroupGetsItsOwnCategoryAndNewLandscapesOfOthersGoFirstThenMarkedOnFinish() {
        val winter = group(10, "Winter", true, 1, 2)
        val city = group(11, "City", false, 2, 3, 4)
        YoModel.showcaseRepo.getShowcaseModel().groups.addAll(listOf(winter, city))
        val two = info(2, true)
        val three = info(3, true)
        info(4, false)

        val model = NewLandscapeViewModel()
        val list = model.composeItemList()
        // The "newww" category comes first, then a category for the new group, keyed by its id 10.
        // City is not new, so it gets no category of its own.
        assertEquals(listOf("newww", "10"), list.map { it.id })
        // The first category holds the new landscapes, here 2 and 3; 4 isn't new. Landscape 2 is
        // listed even though it also belongs to Winter.
        assertEquals(listOf(two.id, three.id), list[0].items.map { it.landscapeId })
        // Winter's category holds both of its landscapes, 1 and 2.
        assertEquals(2, list[1].items.size)

        // With true, nothing is marked. With false, the listed landscapes and the new group are
        // marked notified, while the group that isn't new stays unmarked.
        model.onGuideFinish(true)
        assertFalse(two.isNotified)
        model.onGuideFinish(false)
        assertTrue(two.isNotified && three.isNotified)
        assertTrue(winter.localModel.isNotified)
        assertFalse(city.localModel.isNotified)
    }
}

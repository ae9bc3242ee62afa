package yo.lib.gl.town.house.window

import yo.lib.gl.town.house.Room
import yo.lib.gl.town.house.RoomItem

/** A window of a room; its light is the art's child named [name] in the house, shown when lit. */
open class Window(room: Room, @JvmField val name: String) : RoomItem(room) {
    var isLit = false
        private set
    @JvmField var box: ClassicWindowBox? = null

    override fun updateLight(lit: Boolean) {
        isLit = lit
        val part = room.house.part
        if (part.isAttached) part.container.getChildByNameOrNull(name)?.isVisible = lit
    }
}

class SimpleWindow(room: Room, name: String) : Window(room, name)

/** The flower box under a classic window. */
class ClassicWindowBox(@JvmField val window: Window) {
    init {
        window.box = this
    }
}

package yo.lib.gl.town.house

import rs.lib.mp.pixi.Point

/** A house door: where passers-by enter, its sounds and how it swings. */
class Door(room: Room) : RoomItem(room) {
    @JvmField var openSoundName: String? = null
    @JvmField var closeSoundName: String? = null
    @JvmField var enterRadius = 2
    @JvmField val controller = DoorController()
    var enterScreenPoint: Point? = null
        private set

    fun setEnterScreenPoint(p: Point) {
        enterScreenPoint = p
    }
}

class DoorController {
    var maxAngle = 90f
        private set
    /** 1: hinged on the left, 2: on the right. */
    var pivotAxis = 1
        private set

    fun setMaxAngle(a: Float) { maxAngle = a }
    fun setPivotAxis(a: Int) { pivotAxis = a }
}

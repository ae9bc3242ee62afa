package yo.lib.gl.town.house

import bd.LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * A house drawn from the art named [path] (its windows are children named as the rooms' windows).
 * Subclasses add the rooms in [doAddRooms]; windows light up while their room is awake and it is
 * dark outside.
 */
abstract class SimpleHousePart(path: String, @JvmField val houseScale: Float) : LandscapePart(path) {
    lateinit var house: House
        private set

    override fun doInit() {
        house = House(this)
        doAddRooms()
    }

    override fun doAttach() {
        house.updateLight()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.timeChanged || delta.lightChanged || delta.reset) house.updateLight()
    }

    protected abstract fun doAddRooms()
}

class House(@JvmField val part: SimpleHousePart) {
    @JvmField val rooms = ArrayList<Room>()
    @JvmField val roomFactory = RoomFactory(this)

    fun updateLight() {
        val context = part.context
        val dark = context.light.isDark()
        val hour = context.localHour
        for (room in rooms) room.updateLight(dark, hour)
    }
}

/** Something in a room: a window or a door. */
abstract class RoomItem(@JvmField val room: Room) {
    open fun updateLight(lit: Boolean) {}
}

/**
 * A room: its lights are on from [wakeTime] until [sleepTime] (local hours; a sleep time below the
 * wake time means after midnight), when it is dark. [type] is the kind of room (2: lived in).
 */
class Room(@JvmField val house: House, @JvmField val type: Int) {
    @JvmField var name: String? = null
    @JvmField var wakeTime = Float.NaN
    @JvmField var sleepTime = Float.NaN
    @JvmField val items = ArrayList<RoomItem>()
    var isLit = false
        private set

    init {
        house.rooms.add(this)
    }

    fun addChild(item: RoomItem) {
        items.add(item)
    }

    fun isAwake(hour: Float): Boolean {
        if (wakeTime.isNaN() || sleepTime.isNaN()) return false
        return if (wakeTime <= sleepTime) hour >= wakeTime && hour < sleepTime else hour >= wakeTime || hour < sleepTime
    }

    fun updateLight(dark: Boolean, hour: Float) {
        isLit = dark && isAwake(hour)
        for (item in items) item.updateLight(isLit)
    }
}

/** Builds the usual rooms with randomised hours. */
class RoomFactory(private val house: House) {
    fun livingClassic(): Room = room(6f, 8.5f, 21.5f, 24f)

    fun livingClassic(name: String): Room = livingClassic().also { addSimpleWindow(it, name) }

    fun atticClassic(name: String): Room = room(7f, 10f, 20f, 23f).also { addSimpleWindow(it, name) }

    /** A room nobody lives in: its window stays dark. */
    fun livingEmpty(name: String): Room = Room(house, 0).also { addSimpleWindow(it, name) }

    fun addSimpleWindow(room: Room, name: String): yo.lib.gl.town.house.window.Window {
        val w = yo.lib.gl.town.house.window.SimpleWindow(room, name)
        room.addChild(w)
        return w
    }

    private fun room(wake0: Float, wake1: Float, sleep0: Float, sleep1: Float): Room {
        val room = Room(house, 2)
        room.wakeTime = math.randomInRange(util.Range(wake0, wake1))
        room.sleepTime = math.randomInRange(util.Range(sleep0, sleep1)) % 24
        return room
    }
}

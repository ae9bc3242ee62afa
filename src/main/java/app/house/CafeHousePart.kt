/*
 * Lays out a cafe house with seven single-window classic living rooms and a cafe room that has one
 * window and a door. The constructor adds a BalconyManPart as a child part, so the balcony scene
 * runs alongside this house. cafeRoom and door are assigned only in doAddRooms, so reading them
 * earlier throws.
 */
package app.house

import rs.lib.mp.pixi.Point
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.Room
import yo.lib.gl.town.house.RoomFactory
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.gl.town.house.window.SimpleWindow

class CafeHousePart(path: String, scale: Float) : SimpleHousePart(path, scale) {
    private val balcony = BalconyManPart()

    lateinit var door: Door

    lateinit var cafeRoom: Room
        private set

    init {
        add(balcony)
    }

    override fun doAddRooms() {
        val roomFactory: RoomFactory = house.roomFactory
        roomFactory.livingClassic("w1")
        roomFactory.livingClassic("w2")
        roomFactory.livingClassic("w3")
        roomFactory.livingClassic("w4")
        roomFactory.livingClassic("w5")
        roomFactory.livingClassic("w6")
        roomFactory.livingClassic("w7")

        cafeRoom = Room(house, 2)
        // Fixed hours instead of random ones, so every cafe wakes at 9 and sleeps at 1.
        cafeRoom.wakeTime = 9f
        cafeRoom.sleepTime = 1f

        val w = SimpleWindow(cafeRoom, "w8")
        cafeRoom.addChild(w)

        val door = Door(cafeRoom)
        door.openSoundName = "door_open-02"
        door.closeSoundName = "door_close-01"
        // Entry point in layout units times vectorScale, e.g. (450, 1147) at scale 1 stays the
        // same.
        door.setEnterScreenPoint(Point(450 * vectorScale, 1147 * vectorScale))
        door.controller.setMaxAngle(120f)
        door.controller.setPivotAxis(2)
        cafeRoom.addChild(door)
        this.door = door
    }
}

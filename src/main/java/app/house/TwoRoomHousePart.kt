/*
 * Lays out a house with five single-window classic living rooms and two separately built rooms,
 * each with one window and its own randomised hours. The second of those rooms holds the door,
 * which is kept in the door property.
 */
package app.house

import math.randomInRange
import rs.lib.mp.pixi.Point
import util.Range
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.Room
import yo.lib.gl.town.house.RoomFactory
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.gl.town.house.window.SimpleWindow

class TwoRoomHousePart(path: String, scale: Float) : SimpleHousePart(path, scale) {
    companion object {
        /**
         * Wake times fall between 9.75 and about 10.17, i.e. 9:45 to 10:10 on a clock.
         */
        private val wakeRange = Range(9.75f, 10.1666666666667f)
        private val sleepRange = Range(21f, 21.5f)
    }

    lateinit var door: Door

    override fun doAddRooms() {
        val roomFactory: RoomFactory = house.roomFactory
        roomFactory.livingClassic("w1")
        roomFactory.livingClassic("w2")
        roomFactory.livingClassic("w3")
        roomFactory.livingClassic("w4")
        roomFactory.livingClassic("w5")

        var livingRoom1 = Room(house, 2)
        livingRoom1.wakeTime = randomInRange(wakeRange)
        livingRoom1.sleepTime = randomInRange(sleepRange)
        livingRoom1.addChild(SimpleWindow(livingRoom1, "w6"))

        // The variable is reassigned to a second room, and the door built below belongs to this
        // second room.
        livingRoom1 = Room(house, 2)
        livingRoom1.wakeTime = randomInRange(wakeRange)
        livingRoom1.sleepTime = randomInRange(sleepRange)
        livingRoom1.addChild(SimpleWindow(livingRoom1, "w7"))
        val door: Door = Door(livingRoom1)
        door.openSoundName = "door_open-01"
        door.closeSoundName = "door_close-03"
        door.setEnterScreenPoint(Point(1064 * vectorScale, 1143 * vectorScale))
        // No setMaxAngle call here, so the controller keeps its default opening angle.
        door.controller.setPivotAxis(2)
        livingRoom1.addChild(door)
        this.door = door
    }
}

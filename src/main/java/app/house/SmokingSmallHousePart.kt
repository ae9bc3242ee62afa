/*
 * Builds a small house with chimney smoke registered in init. It has four single-window classic
 * living rooms and a private room with one window and the door, which is kept in the door
 * property. The private room draws its hours from the ranges below.
 */
package app.house

import math.randomInRange
import rs.lib.mp.pixi.Point
import util.Range
import yo.lib.gl.stage.landscape.parts.HouseSmokePart
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.Room
import yo.lib.gl.town.house.RoomFactory
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.gl.town.house.window.SimpleWindow

class SmokingSmallHousePart(path: String, scale: Float) : SimpleHousePart(path, scale) {
    companion object {
        /**
         * Both ends are 6, so the wake draw has no spread, while sleep varies between 19 and 19.5.
         */
        private val wakeRange = Range(6f, 6f)
        private val sleepRange = Range(19f, 19.5f)
    }

    lateinit var door: Door

    init {
        HouseSmokePart.add(this, 105f, 10f, 225f)
    }

    override fun doAddRooms() {
        val roomFactory: RoomFactory = house.roomFactory
        roomFactory.livingClassic("w1")
        roomFactory.livingClassic("w2")
        roomFactory.livingClassic("w3")
        roomFactory.livingClassic("w4")

        val privateRoom = Room(house, 2)
        privateRoom.wakeTime = randomInRange(wakeRange)
        privateRoom.sleepTime = randomInRange(sleepRange)
        val window = SimpleWindow(privateRoom, "w5")
        privateRoom.addChild(window)
        val door: Door = Door(privateRoom)
        door.openSoundName = "door_open-01"
        door.closeSoundName = "door_close-01"
        door.setEnterScreenPoint(Point(908 * vectorScale, 1153 * vectorScale))
        // Unlike the other house parts, which use pivot axis 2 and 120, this door swings on axis 1
        // and opens at most 80.
        door.controller.setPivotAxis(1)
        door.controller.setMaxAngle(80f)
        privateRoom.addChild(door)
        this.door = door
    }
}

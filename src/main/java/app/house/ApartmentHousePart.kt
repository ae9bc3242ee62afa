/*
 * Lays out an apartment house. It has four single-window classic living rooms, one classic living
 * room with two windows, a shop room with one window and a door, and a second room with three
 * windows. The shop and the second room each draw their own wake and sleep times from the shared
 * ranges, so they usually differ. The shop's door is kept in the door property for other code.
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

class ApartmentHousePart(path: String, scale: Float) : SimpleHousePart(path, scale) {
    companion object {
        private val wakeRange = Range(8.5f, 9.1f)
        private val sleepRange = Range(19f, 19.5f)
    }

    lateinit var door: Door

    override fun doAddRooms() {
        val roomFactory: RoomFactory = house.roomFactory
        roomFactory.livingClassic("w1")
        roomFactory.livingClassic("w2")
        roomFactory.livingClassic("w3")
        roomFactory.livingClassic("w4")

        val room = roomFactory.livingClassic()
        roomFactory.addSimpleWindow(room, "w5")
        roomFactory.addSimpleWindow(room, "w6")

        val shopRoom = Room(house, 2)
        shopRoom.wakeTime = randomInRange(wakeRange)
        shopRoom.sleepTime = randomInRange(sleepRange)
        // The same variable is reused for each window; each window is added to its room right
        // after construction.
        var w = SimpleWindow(shopRoom, "w7")
        shopRoom.addChild(w)

        val door = Door(shopRoom)
        door.openSoundName = "door_open-02"
        door.closeSoundName = "door_close-02"
        // Layout coordinates are scaled by vectorScale, so at scale 0.5 the entry point (180,
        // 1157) becomes (90, 578.5).
        door.setEnterScreenPoint(Point(180 * vectorScale, 1157 * vectorScale))
        door.controller.setMaxAngle(120f)
        door.controller.setPivotAxis(2)
        shopRoom.addChild(door)
        this.door = door

        val apt2Room = Room(house, 2)
        apt2Room.wakeTime = randomInRange(wakeRange)
        apt2Room.sleepTime = randomInRange(sleepRange)

        w = SimpleWindow(apt2Room, "w8")
        apt2Room.addChild(w)

        w = SimpleWindow(apt2Room, "w9")
        apt2Room.addChild(w)

        w = SimpleWindow(apt2Room, "w10")
        apt2Room.addChild(w)
    }
}

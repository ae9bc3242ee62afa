/*
 * Builds a house with chimney smoke registered in init. It adds three attic windows, one empty
 * living window, and a classic living room whose second window gets a ClassicWindowBox. Two more
 * classic living rooms follow, then a private room with three windows and the door. The private
 * room alone has randomised hours, and its door is kept in the door property.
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
import yo.lib.gl.town.house.window.ClassicWindowBox
import yo.lib.gl.town.house.window.SimpleWindow
import yo.lib.gl.town.house.window.Window

class SmokingHousePart(path: String, scale: Float) : SimpleHousePart(path, scale) {
    companion object {
        private val wakeRange = Range(10.5f, 11f)
        private val sleepRange = Range(23f, 1f)
    }

    lateinit var door: Door

    init {
        HouseSmokePart.add(this, 71f, 14f, 225f)
    }

    override fun doAddRooms() {
        val roomFactory: RoomFactory = house.roomFactory
        roomFactory.atticClassic("w1")
        roomFactory.atticClassic("w2")
        roomFactory.atticClassic("w3")
        roomFactory.livingEmpty("w4")

        val livingRoom1 = roomFactory.livingClassic()
        roomFactory.addSimpleWindow(livingRoom1, "w5")
        // The window returned by the factory is kept only so it can be handed to the box on the
        // next line.
        val window: Window = roomFactory.addSimpleWindow(livingRoom1, "w6")
        ClassicWindowBox(window)

        roomFactory.livingClassic("w7")
        roomFactory.livingClassic("w8")

        val privateRoom = Room(house, 2)
        privateRoom.wakeTime = randomInRange(wakeRange)
        privateRoom.sleepTime = randomInRange(sleepRange)
        // Windows are added in name order, w9 to w11, before the door.
        privateRoom.addChild(SimpleWindow(privateRoom, "w9"))
        privateRoom.addChild(SimpleWindow(privateRoom, "w10"))
        privateRoom.addChild(SimpleWindow(privateRoom, "w11"))
        val door = Door(privateRoom)
        door.openSoundName = "door_open-01"
        door.closeSoundName = "door_close-01"
        // Entry point (813, 1147) in layout units, multiplied by vectorScale like the other house
        // doors.
        door.setEnterScreenPoint(Point(813 * vectorScale, 1147 * vectorScale))
        door.controller.setMaxAngle(120f)
        door.controller.setPivotAxis(2)
        privateRoom.addChild(door)
        this.door = door
    }
}

/*
 * Lays out a shop house: one attic window, six single-window classic living rooms, and a room
 * named "shop" with fixed hours from 9 to 23, one window and a door. The door is kept in the door
 * property.
 */
package app.house

import rs.lib.mp.pixi.Point
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.Room
import yo.lib.gl.town.house.RoomFactory
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.gl.town.house.window.SimpleWindow

class ShopHousePart(path: String, scale: Float) : SimpleHousePart(path, scale) {
    lateinit var door: Door

    override fun doAddRooms() {
        val roomFactory: RoomFactory = house.roomFactory
        roomFactory.atticClassic("w0")
        roomFactory.livingClassic("w1")
        roomFactory.livingClassic("w2")
        roomFactory.livingClassic("w3")
        roomFactory.livingClassic("w4")
        roomFactory.livingClassic("w5")
        roomFactory.livingClassic("w6")

        val shopRoom = Room(house, 2)
        // Among the rooms built here, only this one is given a name.
        shopRoom.name = "shop"
        shopRoom.wakeTime = 9f
        shopRoom.sleepTime = 23f

        val w = SimpleWindow(shopRoom, "w7")
        shopRoom.addChild(w)

        val door = Door(shopRoom)
        door.openSoundName = "door_open-03"
        door.closeSoundName = "door_close-01"
        door.setEnterScreenPoint(Point(94 * vectorScale, 1141 * vectorScale))
        // Among these house parts, only this door sets enterRadius; the others keep the Door
        // default.
        door.enterRadius = 4
        door.controller.setMaxAngle(120f)
        door.controller.setPivotAxis(2)
        shopRoom.addChild(door)
        this.door = door
    }
}

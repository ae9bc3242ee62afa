/*
 * Adds two classic living rooms and a private room with window w3 whose wake and sleep times are
 * drawn from the ranges below.
 */
package app.house

import math.randomInRange
import util.Range
import yo.lib.gl.town.house.Room
import yo.lib.gl.town.house.RoomFactory
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.gl.town.house.window.SimpleWindow

class SmallHousePart(path: String, scale: Float) : SimpleHousePart(path, scale) {
    companion object {
        /**
         * Both ends are 7, so the wake draw has no spread, while sleep varies between 1 and 1.5.
         */
        private val wakeRange = Range(7f, 7f)
        private val sleepRange = Range(1f, 1.5f)
    }

    override fun doAddRooms() {
        val roomFactory: RoomFactory = house.roomFactory
        roomFactory.livingClassic("w1")
        roomFactory.livingClassic("w2")

        val privateRoom = Room(house, 2)
        privateRoom.wakeTime = randomInRange(wakeRange)
        privateRoom.sleepTime = randomInRange(sleepRange)
        val w = SimpleWindow(privateRoom, "w3")
        privateRoom.addChild(w)
    }
}

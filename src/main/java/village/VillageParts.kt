package village

import bd.LandscapeContext
import horse.Horse
import horse.HorseArea
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import wind.WindModel
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.mp.gl.landscape.core.LandscapePart

/** The village house: a lived-in room with two windows and an attic. */
class HousePart(path: String) : SimpleHousePart(path, 1f) {
    override fun doAddRooms() {
        val room = house.roomFactory.livingClassic()
        house.roomFactory.addSimpleWindow(room, "w1")
        house.roomFactory.addSimpleWindow(room, "w2")
        house.roomFactory.atticClassic("w3")
    }
}

/** The horses grazing and walking in the village field. */
class HorsesPart(name: String) : LandscapePart(name) {
    @JvmField val areas = arrayListOf<Any>(HorseArea(0f, 960f, 880f))
    @JvmField val horses = ArrayList<Horse>()

    fun createHorse(kind: Int, area: HorseArea) = Horse(kind, area)

    fun add(horse: Horse) {
        horses.add(horse)
        container.addChild(horse.sprite)
    }

    fun removeAll() {
        for (h in horses) container.removeChild(h.sprite)
        horses.clear()
    }
}

/** Drives the wind model from the context's ticker while playing. */
class WindController(private val context: LandscapeContext, private val windModel: WindModel) {
    @JvmField var isPlaying = false
    private var started = false
    private val tick = EventListener<Event> { if (isPlaying) windModel.tick(context.ticker.deltaMs) }

    fun start() {
        if (started) return
        started = true
        context.ticker.onTick.add(tick)
    }

    fun dispose() {
        if (started) context.ticker.onTick.remove(tick)
        started = false
    }
}

/** The village's small decorations (well, benches). */
class VillageDecorPart : LandscapePart("decor")

/** The lone tree in the field. */
class SingleTreePart(path: String) : LandscapePart(path)

/** An extra effect shown when effects are on. */
class OptionalEffectPart : LandscapePart("effect")

/*
 * Builds a village scene from landscape parts and manages its wind, its sky decorations and staged
 * horse layouts. doInit creates the view and puts almost every part into a season book on the land
 * part. It also starts a wind model and a controller, which share the play state; doPlayChange
 * keeps both in step and doDispose releases them. setupScreenshot and setupVideoCapture clear the
 * horses and place fixed ones by device type and id. On non-phones, screenshot "11" waits for the
 * sky container and then adds two sky items once, guarded by a flag that doDetach clears.
 */
package village

import app.airplane.AirplaneSpawner
import device.DeviceInfo
import balloons.BalloonsPart
import horse.HorseArea
import math.FloatRange
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import garland.GarlandPart
import lights.LightsPart
import newyear.NewYearTreePart
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeDescriptor
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.BirdsPart
import yo.lib.mp.gl.landscape.parts.ClusterPart
import yo.lib.mp.gl.landscape.parts.ForegroundPart
import yo.lib.mp.gl.landscape.parts.GroundPart
import yo.lib.mp.gl.landscape.parts.SeasonBookPart
import yo.lib.mp.gl.landscape.parts.SnowmanPart
import wind.WindModel

/**
 * Plugin landscape whose scene is assembled in doInit and registered through the companion
 * descriptor.
 */
class VillageLandscape : Landscape() {
    lateinit var house: HousePart
    lateinit var balloonsPart: BalloonsPart
    lateinit var foreground: ForegroundPart
    private lateinit var horseHostPart: HorsesPart
    private lateinit var windModel: WindModel
    /**
     * Nullable because it exists only after doInit, so doPlayChange and doDispose use safe calls
     * and skip it before then.
     */
    private var windController: WindController? = null
    /**
     * Set only by addDecorations and cleared only by doDetach, so the two sky items are added at
     * most once per attachment.
     */
    private var decorated = false

    // Decorates the sky once its container is ready, loading it first if needed.
    private fun runWhenSkyReady(runnable: Runnable) {
        // checkNotNull throws IllegalStateException when the view has no sky part.
        val sky = checkNotNull(view.skyPart).sky
        val container = sky.container
        if (container.isReady) {
            addDecorations()
            runnable.run()
            return
        }
        val task = container.loadTask()
        // The listener removes itself first, so a later finish signal from the same task does not
        // run the callback a second time.
        task.onFinishSignal.add(object : EventDispatcher<Event> {
            override fun onEvent(event: Event) {
                task.onFinishSignal.remove(this)
                addDecorations()
                runnable.run()
            }
        })
    }

    /**
     * Returns early when already decorated; otherwise adds items 2 and 5 to the sky container,
     * centred 120 and 180 scaled units left of the sky midpoint.
     */
    private fun addDecorations() {
        if (decorated) {
            return
        }
        val sky = checkNotNull(view.skyPart).sky
        val container = sky.container
        var item = container.createItem(5)
        container.addChild(item)
        // Every offset below is multiplied by the view's vector scale, so placement grows with it.
        val s = view.vectorScale
        // With sky width 960, s = 1 and a graphic 40 wide, x = 480 - 180 - 20 = 280.
        item.x = sky.width / 2f - 180 * s - item.graphic.width / 2
        var y = -40 * s
        // The first item sits at -40 by default, at -290 on tablets and at -220 on phones, when s
        // = 1.
        if (DeviceInfo.isTablet) {
            y -= 250 * s
        } else if (DeviceInfo.isPhone) {
            y -= 180 * s
        }
        item.y = y

        item = container.createItem(2)
        container.addChild(item)
        item.x = sky.width / 2f - 120 * s - item.graphic.width / 2
        // The second item starts 80 units lower than the first, so it ends at 40, -210 on tablets
        // or -140 on phones, when s = 1.
        y = 40 * s
        if (DeviceInfo.isTablet) {
            y -= 250 * s
        } else if (DeviceInfo.isPhone) {
            y -= 180 * s
        }
        item.y = y
        // Set only after both items are added, so a repeat call returns before creating
        // duplicates.
        decorated = true
    }

    private fun removeDecorations() {
        // Removes every child of the sky container, not only the two items added by
        // addDecorations.
        checkNotNull(view.skyPart).sky.container.removeChildren()
    }

    /**
     * Clears the sky only if it was decorated, and resets the flag so a later run of
     * addDecorations adds the items again.
     */
    override fun doDetach() {
        if (decorated) {
            removeDecorations()
            decorated = false
        }
        super.doDetach()
    }

    override fun doDispose() {
        // windModel is lateinit, so this requires doInit to have run first.
        windModel.dispose()
        windController?.dispose()
        super.doDispose()
    }

    override fun doInit() {
        // The view is assigned first because the parts below read its vectorScale and the other
        // methods read view.
        val landscapeView = LandscapeView(this)
        view = landscapeView

        landscapeView.parallaxFocalLength = 1.0f
        landscapeView.parallaxDistanceToLand = 500f

        // Every part except the foreground goes into this season book, and the book itself goes on
        // the land part.
        val seasonBook = SeasonBookPart("seasonBook")
        landscapeView.landPart.add(seasonBook)

        windModel = WindModel()
        windModel.setContext(context)
        windModel.isPlaying = isPlay

        balloonsPart = BalloonsPart("balloons", "trees_mc")
        // The spread is 855 vector units times the scale, for example 1710 at a vector scale of 2.
        balloonsPart.setSpread(855 * landscapeView.vectorScale)

        seasonBook.add(balloonsPart)
        seasonBook.add(VillageDecorPart())
        val singleTreeContainer = SingleTreePart("singleTreeContainer_mc")
        singleTreeContainer.parallaxDistance = 500f

        seasonBook.add(singleTreeContainer)

        house = HousePart("house_mc")
        house.parallaxDistance = 700f
        seasonBook.add(house)

        val trees = ClusterPart("trees_mc", 700f)
        trees.parallaxDistance = 700f
        trees.snowInWinter = true

        seasonBook.add(trees)

        val distantFence = ClusterPart("distantFence_mc", 700f)
        distantFence.parallaxDistance = 700f

        seasonBook.add(distantFence)

        val ground = GroundPart("ground_mc", 50f, 1000f)
        ground.distance = 5000f
        ground.parallaxDistance = 500f

        seasonBook.add(ground)

        ground.flat = true

        horseHostPart = HorsesPart("horses")
        horseHostPart.distance = 500f
        horseHostPart.parallaxDistance = 500f

        seasonBook.add(horseHostPart)

        val newYearTree = NewYearTreePart(700f, "newyearTree", null)
        newYearTree.vectorX = 630f
        newYearTree.vectorY = 910f
        newYearTree.scale = 1.3f
        newYearTree.parallaxDistance = 700f

        seasonBook.add(newYearTree)

        // The foreground is added directly to the land part rather than to the season book.
        foreground = ForegroundPart("foreground")
        foreground.sourcePath = "landscape/foreground/burdocks"
        foreground.parallaxDistance = 300f

        landscapeView.landPart.add(foreground)

        val birds = BirdsPart(300f, "birds", "trees_mc")
        birds.birdType = "crow"
        birds.vectorHeight = 125f

        seasonBook.add(birds)

        val snowmanPart = SnowmanPart("snowman")
        snowmanPart.vectorX = 330f
        snowmanPart.vectorY = 930f

        seasonBook.add(snowmanPart)

        snowmanPart.parallaxDistance = 500f


        val airplanes = AirplaneSpawner()
        // Airplanes get a height range of 550 to 750 and a distance range of 1200 to 2000.
        airplanes.heightRange = FloatRange(550f, 750f)
        airplanes.distanceRange = FloatRange(1200f, 2000f)
        seasonBook.add(airplanes)


        seasonBook.add(GarlandPart("garland_mc").also { it.parallaxDistance = 700f })

        val lights = LightsPart(1000f)
        lights.parallaxDistance = 500f
        lights.originX = 340f
        lights.originY = 930f
        lights.speed = 0.1f
        lights.intensity = 0.75f

        seasonBook.add(lights)

        // The optional effect part is added only if effects are enabled at init time; this code
        // does not add or remove it later.
        if (context.options.effectsEnabled()) {
            seasonBook.add(OptionalEffectPart())
        }

        // The controller gets the same wind model and the current play state, and it is stored in
        // the field only after start.
        val windController = WindController(context, windModel)
        windController.isPlaying = isPlay
        windController.start()
        this.windController = windController
    }

    override fun doPlayChange(isPlaying: Boolean) {
        // The model and the controller both follow the play state; the safe call skips the
        // controller before doInit.
        windModel.isPlaying = isPlaying
        windController?.isPlaying = isPlaying
    }

    /**
     * Any shot id not tested below leaves the horse container empty and runs the callback right
     * away.
     */
    override fun setupScreenshot(shotId: String, callback: Runnable) {
        // Only the first area is used for every horse; the cast throws ClassCastException if that
        // area is not a HorseArea.
        val horseArea = horseHostPart.areas[0] as HorseArea
        // Clears the container's children, whereas setupVideoCapture calls removeAll on the part.
        horseHostPart.container.removeChildren()
        val s = view.vectorScale
        // Phones and other devices use different coordinates, and each layout creates one horse
        // with argument 0 followed by two with argument 1.
        if (DeviceInfo.isPhone) {
            if (shotId == "0") {
                var horse = horseHostPart.createHorse(0, horseArea)
                horseHostPart.add(horse)

                var sprite = horse.sprite
                sprite.animation.play("start_walk_head_down_left").start()
                // Positions are layout coordinates times s, so at s = 2 this horse sits at about
                // 164.18, 1720.9.
                sprite.worldX = 82.089554f * s
                sprite.worldY = 860.44775f * s

                horse = horseHostPart.createHorse(1, horseArea)
                horseHostPart.add(horse)
                sprite = horse.sprite
                sprite.animation.play("start_walk_left").reset().start(11)
                sprite.direction = 1
                sprite.worldX = 820.8955f * s
                sprite.worldY = 860.44775f * s

                horse = horseHostPart.createHorse(1, horseArea)
                horseHostPart.add(horse)
                sprite = horse.sprite
                sprite.animation.play("graze_left")
                sprite.direction = 1
                sprite.worldX = 671.6418f * s
                sprite.worldY = 895.52234f * s
                // This multiplies the sprite's current scale, so a scale of 1.0 becomes 1.5.
                sprite.scale *= 1.5f
            } else if (shotId == "1") {
                var horse = horseHostPart.createHorse(0, horseArea)
                horseHostPart.add(horse)

                var sprite = horse.sprite
                sprite.animation.play("start_walk_head_down_left").start()
                sprite.worldX = 320.8955f * s
                sprite.worldY = 869.40295f * s

                horse = horseHostPart.createHorse(1, horseArea)
                horseHostPart.add(horse)
                sprite = horse.sprite
                sprite.animation.play("graze_left")
                sprite.worldX = 82.089554f * s
                sprite.worldY = 873.1343f * s
                sprite.scale *= 1.3f

                horse = horseHostPart.createHorse(1, horseArea)
                horseHostPart.add(horse)
                sprite = horse.sprite
                sprite.animation.play("graze_left")
                sprite.direction = 1
                sprite.worldX = 783.5821f * s
                sprite.worldY = 860.44775f * s
            }
            // On phones the callback runs synchronously for every shot id.
            callback.run()
        } else {
            if (shotId == "0") {
                var horse = horseHostPart.createHorse(0, horseArea)
                horseHostPart.add(horse)

                var sprite = horse.sprite
                sprite.animation.play("start_walk_head_down_left").start()
                sprite.worldX = 253.73134f * s
                sprite.worldY = 865.67163f * s

                horse = horseHostPart.createHorse(1, horseArea)
                horseHostPart.add(horse)
                sprite = horse.sprite
                sprite.animation.play("start_walk_left").reset().start(11)
                sprite.direction = 1
                sprite.worldX = 708.9552f * s
                sprite.worldY = 860.44775f * s
                sprite.scale *= 0.9f

                horse = horseHostPart.createHorse(1, horseArea)
                horseHostPart.add(horse)
                sprite = horse.sprite
                sprite.animation.play("graze_left")
                sprite.direction = 1
                sprite.worldX = 634.32837f * s
                sprite.worldY = 880.597f * s
                sprite.scale *= 1.1f
            } else if (shotId == "1") {
                var horse = horseHostPart.createHorse(0, horseArea)
                horseHostPart.add(horse)

                var sprite = horse.sprite
                sprite.animation.play("start_walk_head_down_left").start()
                sprite.worldX = 320.8955f * s
                sprite.worldY = 869.40295f * s

                horse = horseHostPart.createHorse(1, horseArea)
                horseHostPart.add(horse)
                sprite = horse.sprite
                sprite.animation.play("start_walk_left").reset().start(11)
                sprite.direction = 1
                sprite.worldX = 708.9552f * s
                sprite.worldY = 860.44775f * s
                sprite.scale *= 0.9f

                horse = horseHostPart.createHorse(1, horseArea)
                horseHostPart.add(horse)
                sprite = horse.sprite
                sprite.animation.play("graze_left")
                sprite.direction = 2
                sprite.worldX = 634.32837f * s
                sprite.worldY = 880.597f * s
                sprite.scale *= 1.1f
            }
            // On non-phones, shot "11" adds no horses and defers the callback until the sky
            // container is ready and decorated.
            if (shotId == "11") {
                runWhenSkyReady(callback)
                return
            }
            callback.run()
        }
    }

    /**
     * trackId is not read; this always places the same two horses as the first two of phone
     * screenshot "0" and activates each one.
     */
    override fun setupVideoCapture(trackId: String) {
        val horseArea = horseHostPart.areas[0] as HorseArea
        horseHostPart.removeAll()

        var horse = horseHostPart.createHorse(0, horseArea)
        horseHostPart.add(horse)

        var sprite = horse.sprite
        sprite.animation.play("start_walk_head_down_left").start()
        val s = view.vectorScale
        sprite.worldX = 82.089554f * s
        sprite.worldY = 860.44775f * s
        // activate is called only after the animation and position are set.
        horse.activate()

        horse = horseHostPart.createHorse(1, horseArea)
        horseHostPart.add(horse)
        sprite = horse.sprite
        sprite.animation.play("start_walk_left").reset().start(11)
        sprite.direction = 1
        sprite.worldX = 820.8955f * s
        sprite.worldY = 860.44775f * s
        horse.activate()

    }

    companion object {
        /**
         * The descriptor pairs a factory for new instances with a metadata string that gives a 960
         * by 960 layout, a horizon at 785 and a portrait pivot at 420, 960.
         */
        val descriptor = LandscapeDescriptor({ VillageLandscape() }, """{name:"Village", type:"plugin", id:"com.yowindow.village",
   width:"960", height:"960", horizonLevel:"785",
	portrait:{
		pivot:{
			x:"420",
			y:"960"
		},
		undisclosedSize: {
			width:"540",
			height:"0"
		}
	},
about:"(C) Acme Studio
Art: Jane Doe
Programming: John Doe"
}""")
    }
}

/*
 * Shows a weather icon as a sprite, picking a frame by index from the given subtexture array.
 * Precipitation and thunderstorm frames get a second cloud sprite layered over the icon.
 * selectWeather gets a frame from the stage's weather icon picker and then sets the precipitation
 * chance. Both paths end in updateRainAlpha, which dims the icon and the cloud when the chance is
 * known and at or below the threshold. Each sprite is created on first use and later reused by
 * swapping its subtexture.
 */
package yo.lib.gl.ui.weather

import rs.lib.mp.gl.ui.Control
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.SubTexture

import yo.lib.gl.stage.AndroidYoStage
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.icon.WeatherIcon

/**
 * Weather icon displayed as a sprite.
 */
class WeatherIconControl(private val subTextures: Array<SubTexture>) : Control() {
    /**
     * Created on the first supported select and kept; later frames only replace its subtexture.
     */
    private var image: Sprite? = null
    private var precipitationCloud: Sprite? = null
    @JvmField
    var frameIndex = -1

    /**
    * Precipitation event probability. In range 0..1 or [Float.NaN]
    * Used to lower alpha for rain/storm, if the probability is 50% or below.
    */
    var precipitationChance: Float = Float.NaN
        set(value) {
            if (field == value) return
            field = value
            updateRainAlpha()
        }

    private fun select(frameIndex: Int) {
        // Both -1 and UNSUPPORTED hide the control and leave frameIndex unchanged, so a later
        // select of the same supported frame hits the early return below.
        var isSupported = !(frameIndex == WeatherIcon.UNSUPPORTED || frameIndex == -1)
        visible = isSupported
        if (!isSupported) return
        // Visibility has already been restored above, so an unchanged frame keeps its current
        // sprites and alpha.
        if (this.frameIndex == frameIndex) return
        this.frameIndex = frameIndex
        val frame = subTextures[frameIndex]
        var image = this.image
        if (image == null) {
            image = Sprite(frame)
            image.setFiltering(2)
            addChild(image)
            this.image = image
        } else {
            image.setSubTexture(frame)
        }
        // Reset to opaque for every new frame; for precipitation frames updateRainAlpha below may
        // dim it again.
        image.setAlpha(1f)
        if (!WeatherIcon.isPrecipitation(frameIndex)  && frameIndex != WeatherIcon.THUNDERSTORM) {
            precipitationCloud?.setVisible(false)
        }
        else {
            var precipitationCloud = this.precipitationCloud
            if (precipitationCloud == null) {
                // The cloud starts on the plain precipitation cloud, and its subtexture is set
                // just below.
                var textureFrame = subTextures[WeatherIcon.PRECIPITATION_CLOUD]
                precipitationCloud = Sprite(textureFrame)
                precipitationCloud.setFiltering(2)
                addChild(precipitationCloud)
                this.precipitationCloud = precipitationCloud
            }
            var cloudFrameIndex = if (frameIndex == WeatherIcon.THUNDERSTORM) WeatherIcon.THUNDERSTORM_CLOUD else WeatherIcon.PRECIPITATION_CLOUD
            precipitationCloud.setSubTexture(subTextures[cloudFrameIndex])
            precipitationCloud.setVisible(true)
            // Needed here because the precipitationChance setter returns early when the chance is
            // unchanged, so a new rain frame would otherwise keep the alpha of 1 set above.
            updateRainAlpha()
        }

        setSize(image.getWidth(), image.getHeight())
    }

    private fun updateRainAlpha() {

        var alpha = 1f
        // Example: chance 0.4 or 0.5 (the bound is inclusive) on a rain or thunderstorm frame
        // gives alpha 0.6; chance 0.7 or NaN, or any other frame, gives 1.
        if (!precipitationChance.isNaN() && precipitationChance <= TRANSPARENT_PRECIPITATION_CHANCE
            && (WeatherIcon.isPrecipitation(frameIndex) || frameIndex == WeatherIcon.THUNDERSTORM)) {
            alpha = 0.6f
        }

        image?.apply { setAlpha(alpha) }
        precipitationCloud?.apply{setAlpha(alpha)}
    }

    fun selectWeather(weather: MomentWeather, dayTime: Boolean) {
        select(AndroidYoStage.threadInstance.weatherIconPicker.pickForDayTime(weather, dayTime))
        // The frame is selected before the chance is set, so updateRainAlpha in the setter already
        // sees the new frameIndex.
        precipitationChance = if (weather.sky.precipitation.have()) weather.sky.precipitation.probability else Float.NaN
    }


    companion object {
        const val HORIZONTAL_PADDING = 2f
        /**
         * If precipitation probability lower or equal to this number, rain/storm icon must be semi-transparent
         */
        const val TRANSPARENT_PRECIPITATION_CHANCE = 0.5
    }
}

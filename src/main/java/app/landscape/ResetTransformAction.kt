/*
 * Clears the stored transform for one orientation of a landscape's info, then invalidates and
 * applies the info so the change takes effect.
 */
package app.landscape

import yo.lib.mp.model.landscape.LandscapeInfo

internal class ResetTransformAction(private val info: LandscapeInfo, private val orientation: Int) : Function0<Unit> {
    override fun invoke() {
        val orientationInfo = info.getOrientationInfo(orientation)
        orientationInfo.transform = null
        info.invalidateAll()
        info.apply()
    }
}

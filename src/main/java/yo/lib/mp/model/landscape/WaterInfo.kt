/*
 * Holds a landscape's water mask rectangle, which is read from and written to JSON as one "x, y,
 * width, height" string. Every change to the mask goes through setMaskRect, which checks the
 * thread and the seal and then invalidates the owning LandscapeViewInfo. Thread checks use the
 * controller captured at construction and are skipped once seal is called; after that, any mask
 * change throws.
 */
package yo.lib.mp.model.landscape

import platform.Platform
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.thread.ThreadController

class WaterInfo(val landscapeViewInfo: LandscapeViewInfo) {
    private var isSealed = false
    private var maskRect: Rectangle? = null
    /**
     * Captured once at construction, so later calls from any thread that has its own controller
     * must match this one.
     */
    private var threadController: ThreadController = Platform.currentThreadController() ?: Platform.defaultThreadController()

    lateinit var config: WaterConfig

    /**
     * The copy starts unsealed, even when this object is sealed.
     */
    fun copy(landscapeViewInfoCopy: LandscapeViewInfo): WaterInfo {
        assertThread()
        val result = WaterInfo(landscapeViewInfoCopy)
        result.setContent(this)

        return result
    }

    private fun assertSeal() {
        if (isSealed) {
            error("sealed")
        }
    }

    private fun assertThread() {
        if (isSealed) return
        if (Platform.currentThreadController() == null) return
        threadController.assertThread()
    }

    fun formatRect(r: Rectangle): String = r.getX().toString() + ", " + r.getY().toString() + ", " + r.getWidth().toString() + ", " + r.getHeight().toString()

    fun getMaskRect(): Rectangle? = maskRect

    fun invalidate() {
        landscapeViewInfo.invalidate()
    }

    /**
     * Fills and returns the given rectangle in place, or a new one when it is null. Null or
     * non-matching input returns null and leaves the given rectangle untouched.
     */
    fun parseRect(rect: Rectangle?, s: String?): Rectangle? {
        if (s == null) return null
        var result = rect
        if (result == null) {
            result = Rectangle()
        }
        val m = RECT_REGEXP.find(s)
        if (m == null) {
            return null
        }
        result.setX((m.groupValues[1] as String).toFloat())
        result.setY((m.groupValues[2] as String).toFloat())
        result.setWidth((m.groupValues[3] as String).toFloat())
        result.setHeight((m.groupValues[4] as String).toFloat())
        return result
    }

    fun readJson(node: JsonObject) {
        setMaskRect(parseRect(null, JsonUtil.getString(node, "maskRect")))
    }

    fun seal() {
        isSealed = true
    }

    fun setContent(ob: WaterInfo) {
        assertThread()
        val obMaskRect = ob.maskRect
        if (obMaskRect == null) {
            setMaskRect(null)
            return
        }
        // Reuses this object's own rectangle and copies the values into it, so the two objects
        // never share one Rectangle instance.
        var maskRectCopy = maskRect
        if (maskRectCopy == null) {
            maskRectCopy = Rectangle()
            setMaskRect(maskRectCopy)
        }
        maskRectCopy.copyFrom(obMaskRect)
    }

    fun setMaskRect(maskRect: Rectangle?) {
        assertThread()
        assertSeal()
        this.maskRect = maskRect
        invalidate()
    }

    /**
     * The key is omitted when there is no mask, so reading the result back with readJson leaves
     * the mask null.
     */
    fun writeJson(map: MutableMap<String, JsonElement?>) {
        val maskRectValue = maskRect
        if (maskRectValue != null) {
            JsonUtil.putString(map, "maskRect", formatRect(maskRectValue))
        }
    }
}

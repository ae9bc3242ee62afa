/*
 * A CharItem backed by an Android bitmap, where recycling the item recycles the bitmap.
 */
package app.font

import android.graphics.Bitmap
import text.CharItem

class GlyphBitmap(val bitmap: Bitmap) : CharItem() {
    override fun recycle() {
        bitmap.recycle()
    }
}

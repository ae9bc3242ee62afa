package yo.lib.android.view

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Leaves room (a quarter of the screen height) under the last row, so it can scroll above a keyboard or button. */
class BottomPaddingDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val padding = context.resources.displayMetrics.heightPixels / 4

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val count = parent.adapter?.itemCount ?: 0
        outRect.set(0, 0, 0, if (position != RecyclerView.NO_POSITION && position == count - 1) padding else 0)
    }
}

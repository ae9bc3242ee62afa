package colors

import yo.app.R

/** Color resources named by role. */
object ColorIds {
    @JvmField
    val showcaseMask = R.color.showcase_mask
}

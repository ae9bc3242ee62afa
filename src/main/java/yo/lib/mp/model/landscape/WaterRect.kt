package yo.lib.mp.model.landscape

/** "x, y, w, h" (floats) of WaterInfo's maskRect. */
val RECT_REGEXP = Regex("""^\s*(-?[\d.]+)\s*,\s*(-?[\d.]+)\s*,\s*(-?[\d.]+)\s*,\s*(-?[\d.]+)\s*$""")

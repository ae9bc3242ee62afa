package layout

/** Switched on by the host when it starts. */
object LayoutConfig {
    @JvmField var enabled = false
}

package errors

/** Switched on by the host when it starts. */
object ErrorFlags {
    @JvmField var enabled = false
}

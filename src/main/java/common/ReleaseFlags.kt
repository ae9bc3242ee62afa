package common

/** Set by the host for release builds. */
object ReleaseFlags {
    @JvmField var enabled = false
}

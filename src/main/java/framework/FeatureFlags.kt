package framework

/** Switched on by the host when it starts. */
object FeatureFlags {
    @JvmField var enabled = false
}

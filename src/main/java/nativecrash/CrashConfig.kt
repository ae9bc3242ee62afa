package nativecrash

/** Whether native (NDK) crashes are captured on this device. */
object CrashConfig {
    @JvmField
    var enabled = true
}

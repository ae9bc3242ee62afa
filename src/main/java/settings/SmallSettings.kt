package settings

object SettingKeys {
    const val MIGRATION_COMPLETE = "migration_complete"
}

object DebugOptions {
    @JvmStatic fun isDebugEnabled() = Prefs.getBoolean("debug_enabled")
}

/** Developer mode (switched on in the settings). */
object DevFlags {
    @JvmStatic fun isEnabled() = Prefs.getBoolean("dev_mode")
}

object StoreFlags {
    /** Shows "Rate" in the menu even after the user has rated. */
    @JvmStatic fun isRateAlwaysShown() = Prefs.getBoolean("rate_always_shown")
}

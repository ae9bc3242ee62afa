package options

import settings.Prefs
import time.TimeUtil

/** Prompts the app repeats until the user declines them for good. */
object AppOptions {
    class Prompt(private val name: String) {
        fun isEnabled() = Prefs.getBoolean("${name}_enabled", true)
        fun setEnabled(b: Boolean) = Prefs.setBoolean("${name}_enabled", b)
        fun getLastTime() = Prefs.getLong("${name}_last_time")
        fun setLastTime(t: Long) = Prefs.putLong("${name}_last_time", t)
    }

    @JvmField val backgroundLocationPrompt = Prompt("background_location_prompt")
    @JvmField val migrationPrompt = Prompt("migration_prompt")

    @JvmStatic fun currentTime() = TimeUtil.now()
    @JvmStatic fun isReminderDisabled() = Prefs.getBoolean("reminder_disabled")
}

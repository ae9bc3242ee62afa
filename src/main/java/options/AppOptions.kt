/*
 * Each prompt keeps two values in OptionValues under keys built from its name.
 */
package options

import time.TimeUtil

/** Prompts the app repeats until the user declines them for good. */
object AppOptions {
    /**
     * For example, Prompt("migration_prompt") uses "migration_prompt_enabled", which defaults to
     * true, and "migration_prompt_last_time".
     */
    class Prompt(private val name: String) {
        fun isEnabled() = OptionValues.getBoolean("${name}_enabled", true)
        fun setEnabled(b: Boolean) = OptionValues.setBoolean("${name}_enabled", b)
        fun getLastTime() = OptionValues.getLong("${name}_last_time")
        fun setLastTime(t: Long) = OptionValues.putLong("${name}_last_time", t)
    }

    @JvmField val backgroundLocationPrompt = Prompt("background_location_prompt")
    @JvmField val migrationPrompt = Prompt("migration_prompt")

    @JvmStatic fun currentTime() = TimeUtil.now()
    @JvmStatic fun isReminderDisabled() = OptionValues.getBoolean("reminder_disabled")
}

package util

import platform.Logger

/** String comparisons, formatting and checks (the callers also know it as Checks and StringFormatter). */
object StringUtil {
    /** Null-safe equality: two nulls are equal. */
    @JvmStatic fun areEqual(a: String?, b: String?) = a == b
    @JvmStatic fun isEqual(a: String?, b: String?) = a == b
    @JvmStatic fun equal(a: Any?, b: Any?) = a == b

    @JvmStatic fun contains(array: Array<out String?>?, s: String?) = array != null && s in array

    @JvmStatic fun formatBoolean(b: Boolean) = if (b) "true" else "false"

    /** Indents every line after the first by two spaces. */
    @JvmStatic fun indent(s: String) = s.replace("\n", "\n  ")

    /** The largest power of two not above [n] (at least 1): a bitmap sample size. */
    @JvmStatic fun toSampleSize(n: Int): Int = if (n <= 1) 1 else Integer.highestOneBit(n)

    @JvmStatic fun check(condition: Boolean, message: String) = require(condition, message)
    @JvmStatic fun assertTrue(condition: Boolean, message: String) = require(condition, message)

    @JvmStatic
    fun require(condition: Boolean, message: String) {
        if (!condition) throw IllegalStateException(message)
    }

    @JvmStatic
    fun <T> requireNotNull(value: T?, message: String): T = value ?: throw IllegalStateException(message)

    @JvmStatic
    fun assertNull(value: Any?, message: String) = require(value == null, message)

    @JvmStatic
    fun logIf(condition: Boolean, message: String) {
        if (condition) Logger.log(message)
    }
}

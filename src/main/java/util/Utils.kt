package util

import c4.RandomSource
import java.security.MessageDigest

object BoolUtil {
    @JvmStatic fun toText(b: Boolean) = if (b) "true" else "false"
}

object HashUtil {
    /** MD5 of the text's UTF-8 bytes, as 32 lowercase hex digits. */
    @JvmStatic
    fun hash(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}

object RandomUtil {
    /** A random index into [array]. */
    @JvmStatic fun randomIndex(array: Array<*>) = (RandomSource.nextDouble() * array.size).toInt().coerceAtMost(array.size - 1)
}

class ArrayUtils {
    fun contains(array: Array<out String?>?, s: String?) = array != null && s in array

    companion object {
        @JvmField val instance = ArrayUtils()
    }
}

/** A value passed around by reference. */
class Holder @JvmOverloads constructor(var value: Any? = null)

/** Searching lists with a matcher object: the matcher sees each [Matcher.element] in turn. */
object ListUtil {
    abstract class Matcher<T> {
        @JvmField protected var element: T? = null
        protected abstract fun matches(): Boolean
        internal fun test(e: T): Boolean {
            element = e
            return matches()
        }
    }

    abstract class ItemMatcher<T> {
        @JvmField protected var item: T? = null
        protected abstract fun matches(): Boolean
        internal fun test(e: T): Boolean {
            item = e
            return matches()
        }
    }

    @JvmStatic fun <T> find(list: List<T>?, m: Matcher<T>): T? = list?.firstOrNull { m.test(it) }
    @JvmStatic fun <T> indexOf(list: List<T>?, m: ItemMatcher<T>): Int = list?.indexOfFirst { m.test(it) } ?: -1
}

package animation

/** A named value of objects of type [T] that an animator reads and writes. */
abstract class Property<T, V>(val name: String) {
    abstract fun get(target: T): V
    abstract fun set(target: T, value: V)
}

/** A float property written without boxing through [setFloat]. */
abstract class FloatProperty<T>(name: String) : Property<T, Float>(name) {
    abstract fun setFloat(target: T, value: Float)
    override fun set(target: T, value: Float) = setFloat(target, value)
}

/** A long property written without boxing through [setLong]. */
abstract class LongProperty<T>(name: String) : Property<T, Long>(name) {
    abstract fun setLong(target: T, value: Long)
    override fun set(target: T, value: Long) = setLong(target, value)
}

fun interface TypeEvaluator<T> {
    fun evaluate(fraction: Float, startValue: T, endValue: T): T
}

class IntEvaluator : TypeEvaluator<Int> {
    override fun evaluate(fraction: Float, startValue: Int, endValue: Int) = (startValue + fraction * (endValue - startValue)).toInt()
}

class LongEvaluator : TypeEvaluator<Long> {
    override fun evaluate(fraction: Float, startValue: Long, endValue: Long) = startValue + (fraction.toDouble() * (endValue - startValue)).toLong()
}

class FloatEvaluator : TypeEvaluator<Float> {
    override fun evaluate(fraction: Float, startValue: Float, endValue: Float) = startValue + fraction * (endValue - startValue)
}

/** A value at a fraction of an animation. A keyframe without a value is "not done": the animator fills it from the target. */
class Keyframe(val fraction: Float, private var v: Any?, private var hasValue: Boolean) {
    fun isDone() = hasValue

    fun getValue(): Any? = v

    fun setValue(value: Any?) {
        v = value
        hasValue = true
    }

    override fun toString() = "$fraction: ${if (hasValue) v else "?"}"
}

/**
 * The keyframes of one animated value, evenly spread over 0..1. A single value is the end
 * keyframe, its start is taken from the target when the animation starts.
 */
open class KeyframeSet(val keyframes: List<Keyframe>) {
    var evaluator: TypeEvaluator<Any>? = null

    /** The keyframe pair around [fraction] and the fraction between them. */
    protected inline fun <R> segment(fraction: Float, f: (Keyframe, Keyframe, Float) -> R): R {
        var i = 1
        while (i < keyframes.size - 1 && fraction > keyframes[i].fraction) i++
        val a = keyframes[i - 1]
        val b = keyframes[i]
        val span = b.fraction - a.fraction
        return f(a, b, if (span == 0f) 1f else (fraction - a.fraction) / span)
    }

    open fun evaluate(fraction: Float): Any? = segment(fraction) { a, b, t ->
        val e = evaluator
        if (e == null) (if (t < 1f) a.getValue() else b.getValue()) else e.evaluate(t, a.getValue()!!, b.getValue()!!)
    }

    override fun toString() = keyframes.toString()

    companion object {
        private fun <T> frames(values: List<T>): List<Keyframe> =
            if (values.size == 1) listOf(Keyframe(0f, null, false), Keyframe(1f, values[0], true))
            else values.mapIndexed { i, v -> Keyframe(i / (values.size - 1f), v, true) }

        @JvmStatic
        fun ofFloat(vararg values: Float): KeyframeSet = FloatKeyframeSet(frames(values.toList()))

        @JvmStatic
        fun ofLong(vararg values: Long): KeyframeSet = LongKeyframeSet(frames(values.toList()))
    }
}

class FloatKeyframeSet(keyframes: List<Keyframe>) : KeyframeSet(keyframes) {
    fun evaluateFloat(fraction: Float): Float = segment(fraction) { a, b, t ->
        val start = (a.getValue() as Number).toFloat()
        start + t * ((b.getValue() as Number).toFloat() - start)
    }

    override fun evaluate(fraction: Float): Any? = if (evaluator == null) evaluateFloat(fraction) else super.evaluate(fraction)
}

class LongKeyframeSet(keyframes: List<Keyframe>) : KeyframeSet(keyframes) {
    fun evaluateLong(fraction: Float): Long = segment(fraction) { a, b, t ->
        val start = (a.getValue() as Number).toLong()
        start + (t * ((b.getValue() as Number).toLong() - start)).toLong()
    }

    override fun evaluate(fraction: Float): Any? = if (evaluator == null) evaluateLong(fraction) else super.evaluate(fraction)
}

/*
 * Animates one property of a target object by interpolating between keyframe values and writing
 * the result back. A set*Values call builds the keyframe set and records the value type.
 * resolveEvaluator then installs a matching evaluator on that set, evaluate computes the value for
 * a fraction, and setTargetValue writes it to the target. The float and long subclasses hold the
 * result as a primitive and use the property's primitive setter when the property offers one.
 */
package animation

import kotlin.reflect.KClass

open class PropertyAnimator private constructor(val property: Property<Any, Any?>) {
	private var valueType: KClass<out Any>? = null
	/**
	 * Lateinit, so evaluate, resolveEvaluator and readFromTarget throw unless setFloatValues or
	 * setLongValues ran first.
	 */
	lateinit var keyframeSet: KeyframeSet
	val propertyName = property.name
	private var evaluator: TypeEvaluator<*>? = null
	private var animatedValue: Any? = null

	open fun evaluate(fraction: Float) {
		animatedValue = keyframeSet.evaluate(fraction)
	}

	open fun getAnimatedValue(): Any? = animatedValue

	/**
	 * An evaluator chosen earlier is kept. With no recorded type, or a type other than Int, Long
	 * or Float, it stays null and the keyframe set's own evaluator is left untouched.
	 */
	fun resolveEvaluator() {
		if (evaluator == null) {
			evaluator = if (valueType == Int::class) {
				INT_EVALUATOR
			} else if (valueType == Long::class) {
				LONG_EVALUATOR
			} else if (valueType == Float::class) {
				FLOAT_EVALUATOR
			} else {
				null
			}
		}
		if (evaluator != null) {
			keyframeSet.evaluator = evaluator as TypeEvaluator<Any>?
		}
	}

	open fun setTargetValue(target: Any?) {
		// A null target makes checkNotNull throw IllegalStateException before any write.
		property.set(checkNotNull(target), getAnimatedValue())
	}

	open fun setFloatValues(vararg values: Float) {
		valueType = Float::class
		keyframeSet = KeyframeSet.ofFloat(*values)
	}

	open fun setLongValues(vararg values: Long) {
		valueType = Long::class
		keyframeSet = KeyframeSet.ofLong(*values)
	}

	class FloatPropertyAnimator(property: Property<Any, Float>?, vararg values: Float) :
		PropertyAnimator(property as Property<Any, Any?>) {

		lateinit var floatKeyframeSet: FloatKeyframeSet

		/**
		 * Internal track keeping the latest value calculated by
		 * animation
		 */
		private var value = 0f
		private lateinit var floatProperty: FloatProperty<Any>

		init {
			// Since setFloatValues is overridden, this call also assigns floatKeyframeSet, which
			// evaluate reads.
			setFloatValues(*values)
			// check if property is floatProperty
			if (property is FloatProperty<*>) {
				floatProperty = property as FloatProperty<Any>
			}
		}

		override fun evaluate(fraction: Float) {
			value = floatKeyframeSet.evaluateFloat(fraction)
		}

		override fun getAnimatedValue(): Any? = value

		override fun setTargetValue(target: Any?) {
			checkNotNull(target)
			// A FloatProperty takes the value through setFloat; any other property gets it boxed
			// through set.
			if (::floatProperty.isInitialized) {
				floatProperty.setFloat(target, value)
				return
			}
			property.set(target, value)
		}

		override fun setFloatValues(vararg values: Float) {
			super.setFloatValues(*values)
			floatKeyframeSet = keyframeSet as FloatKeyframeSet
		}
	}

	class LongPropertyAnimator(property: Property<*, *>?, vararg values: Long) : PropertyAnimator(
		property as Property<Any, Any?>
	) {

		lateinit var longKeyframeSet: LongKeyframeSet

		/**
		 * Internal track keeping the latest value calculated by
		 * animation
		 */
		private var value = 0L
		private lateinit var longProperty: LongProperty<Any>

		init {
			// The overridden setLongValues also assigns longKeyframeSet, which evaluate reads.
			setLongValues(*values)
			if (property is LongProperty<*>) {
				longProperty = property as LongProperty<Any>
			}
		}

		override fun evaluate(fraction: Float) {
			value = longKeyframeSet.evaluateLong(fraction)
		}

		override fun getAnimatedValue() : Any? = value

		override fun setTargetValue(target: Any?) {
			checkNotNull(target)
			if (::longProperty.isInitialized) {
				longProperty.setLong(target, value)
				return
			}
			property.set(target, value)
		}

		override fun setLongValues(vararg values: Long) {
			super.setLongValues(*values)
			longKeyframeSet = keyframeSet as LongKeyframeSet
		}

	}

	/**
	 * Every keyframe not marked done takes the target's current property value. A
	 * ClassCastException from that read is rethrown as IllegalStateException naming the property
	 * and target.
	 */
	fun readFromTarget(target: Any) =
		try {
			for (keyframe in keyframeSet.keyframes) {
				if (!keyframe.isDone()) {
					keyframe.setValue(property.get(target))
				}
			}
		} catch (e: ClassCastException) {
			throw IllegalStateException(
				"No such property (" + property.name + ") on target object $target" +
						". Trying reflection instead"
			)
		}

	override fun toString(): String = "$propertyName: $keyframeSet"

	companion object {

		private val INT_EVALUATOR: TypeEvaluator<*> = IntEvaluator()
		private val LONG_EVALUATOR: TypeEvaluator<*> = LongEvaluator()
		private val FLOAT_EVALUATOR: TypeEvaluator<*> = FloatEvaluator()

		fun createFloat(property: Property<Any, Float>?, vararg values: Float): PropertyAnimator =
			FloatPropertyAnimator(property, *values)

		fun createLong(property: Property<*, *>?, vararg values: Long): PropertyAnimator =
			LongPropertyAnimator(property, *values)

	}
}

/*
 * Registry of control initializers keyed by a control class's simple name, holding one optional
 * default per class and further initializers per control name, plus font styles for subclasses to
 * fill in. Control.init calls initControl, which picks the initializer matching the control's
 * name, falls back to the class default, and does nothing when neither exists. Lookup uses only
 * the runtime class's simple name, so an initializer registered for a base class does not apply to
 * its subclasses, and same-named classes in different packages share one entry.
 */
package rs.lib.mp.gl.ui

import text.FontStyle
import kotlin.reflect.KClass

abstract class ControlTheme() {
    lateinit var mediumFontStyle: FontStyle
    lateinit var smallFontStyle: FontStyle
    lateinit var smallFontStyle2: FontStyle
    lateinit var smallTimeFontStyle: FontStyle
    lateinit var timeFontStyle: FontStyle
    lateinit var ampmFontStyle: FontStyle
    lateinit var temperatureFontStyle: FontStyle
    private val classToItem = HashMap<String, ControlHandlers>()

    /**
     * A later registration with the same class and name, or a later default for the class,
     * replaces the earlier one.
     */
    @JvmOverloads
    fun addInitializer(handler: ControlInitializer, class1: KClass<*>, name: String? = null) {
        // checkNotNull throws for classes without a simple name, such as anonymous classes.
        var name1 = checkNotNull(class1.simpleName)
        var handlers = classToItem.get(name1)
        if (handlers == null) {
            handlers = ControlHandlers()
            classToItem.set(name1, handlers)
        }
        if (name != null) {
            var namedInitializers = handlers.namedInitializers
            if (namedInitializers == null) {
                namedInitializers = HashMap<String, ControlInitializer>()
                handlers.namedInitializers = namedInitializers
            }
            namedInitializers.set(name, handler)
        } else {
            handlers.defaultInitializer = handler
        }
    }

    /**
     * Registrations are cleared before the subclass cleanup hook runs.
     */
    fun dispose() {
        classToItem.clear()
        doDispose()
    }

    protected abstract fun doDispose()

    fun initControl(control: Control) {
        val classSimpleName = control::class.simpleName
        var handlers = classToItem.get(classSimpleName)
        var handler: ControlInitializer? = null
        if (handlers != null) {
            val name = control.name
            if (name != null) {
                var namedInitializers = handlers.namedInitializers
                if (namedInitializers != null) {
                    handler = namedInitializers.get(name)
                }
            }
            if (handler == null) {
                handler = handlers.defaultInitializer
            }
        }
        if (handler != null) {
            handler.init(control)
        }
    }

    abstract class ControlInitializer {
        abstract fun init(control: Control)
    }

    private inner class ControlHandlers {
        var defaultInitializer: ControlInitializer? = null
        var namedInitializers: HashMap<String, ControlInitializer>? = null
    }
}

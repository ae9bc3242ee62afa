package threading

import m6.Action

/**
 * Hands work to the render thread; a GL view's subclass queues it on its own thread.
 */
abstract class RenderThreadDispatcher {
    abstract fun queueEvent(lambda: () -> Unit)

    abstract fun queueRunnable(runnable: Action)
}

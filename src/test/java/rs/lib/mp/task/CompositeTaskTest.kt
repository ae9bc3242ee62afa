/*
 * Checks CompositeTask scheduling with Step children that finish or fail only when the test calls
 * ok or fail. Successive children start one after another, and a removed child that is still
 * waiting never starts. A child error finishes the parent with that error and cancels the
 * siblings. Children added in doInit run before the parent ends, and an error listener on the
 * parent can retry the child. The last test checks that ThreadSwitchTask builds its task on
 * another ThreadController's thread. Each step is followed by idle(), so work posted to the main
 * looper runs before the log is checked.
 */
package rs.lib.mp.task

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.RsError
import rs.lib.mp.thread.ThreadController

@RunWith(RobolectricTestRunner::class)
class CompositeTaskTest {
    /**
     * The steps of one test write to this log; each test starts with an empty log on its own
     * instance.
     */
    private val log = mutableListOf<String>()

    /** Finishes (or fails) when told to. */
    private inner class Step(val id: String) : Task2() {
        init { name = id }
        override fun doStart() { log.add("start $id") }
        override fun doRetry(keepState: Boolean) { log.add("retry $id") }
        // The log entry comes before done(), so "done a" precedes the "start b" it triggers.
        fun ok() { log.add("done $id"); done() }
        // A failure adds no log entry; its message reaches the parent's error instead.
        fun fail() { errorFinish(RsError("error", "failed $id")) }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun successiveChildrenRunInOrderAndTheParentFinishesLast() {
        val a = Step("a")
        val b = Step("b")
        val c = CompositeTask()
        c.add(a, false, Task2.SUCCESSIVE)
        c.add(b, false, Task2.SUCCESSIVE)
        c.onFinishSignal.add { log.add("finish composite") }
        // Idling before start lets any work posted by add run first.
        idle()
        c.start()
        idle()
        assertEquals(listOf("start a"), log)
        a.ok(); idle()
        assertEquals(listOf("start a", "done a", "start b"), log)
        b.ok(); idle()
        assertEquals("finish composite", log.last())
        assertTrue(c.isSuccess)
    }

    @Test
    fun aRemovedSuccessiveChildStillWaitingIsNeverStarted() {
        val a = Step("a")
        val b = Step("b")
        val c = CompositeTask()
        c.add(a, false, Task2.SUCCESSIVE)
        c.add(b, false, Task2.SUCCESSIVE)
        idle()
        c.start()
        idle()
        // b is removed while it still waits behind a, so a's finish ends the composite without
        // starting b.
        c.remove(b)
        a.ok(); idle()
        assertEquals(listOf("start a", "done a"), log)
        assertTrue(c.isSuccess)
    }

    @Test
    fun aChildErrorFinishesTheParentWithItAndCancelsTheOthers() {
        val a = Step("a")
        val b = Step("b")
        val c = CompositeTask()
        // Added without SUCCESSIVE, so b does not wait behind a; a's failure still cancels b.
        c.add(a)
        c.add(b)
        idle()
        c.start()
        idle()
        a.fail(); idle()
        assertTrue(c.isFinished)
        assertEquals("failed a", c.error?.message)
        assertTrue(b.isCancelled)
        assertFalse(c.isSuccess)
    }

    @Test
    fun childrenAddedInDoInitRunBeforeTheParentFinishes() {
        val a = Step("a")
        val c = object : CompositeTask() {
            override fun doInit() {
                add(a)
            }
        }
        // Start needs no earlier idle, because the child comes from doInit.
        c.start()
        idle()
        assertFalse(c.isFinished)
        assertEquals(listOf("start a"), log)
        a.ok(); idle()
        assertTrue(c.isSuccess)
    }

    @Test
    fun aListenerOfTheParentCanRetryTheFailedChild() {
        val a = Step("a")
        // The listener below dereferences errorRetryCallback with !!, so this child must offer a
        // retry.
        a.userCanRetryAfterError = true
        val c = CompositeTask()
        c.add(a)
        c.onErrorSignal.add { e ->
            e as TaskEvent
            e.markErrorHandled()
            // With true as the first argument, the child's doRetry runs, as "retry a" in the log
            // shows, and the child keeps running instead of the parent finishing.
            e.errorRetryCallback!!.onRetryOrFinish(true, false)
        }
        c.start()
        idle()
        a.fail(); idle()
        assertEquals(listOf("start a", "retry a"), log)
        assertTrue(a.isRunning)
        assertFalse(c.isFinished)
        a.ok(); idle()
        assertTrue(c.isSuccess)
    }

    @Test
    fun threadSwitchTaskBuildsOnTheOtherThreadAndFinishesOnItsOwn() {
        // The ThreadController has its own looper thread, and the test compares that thread with
        // the one the builder runs on.
        val gl = ThreadController.create("gl")
        try {
            var builtOn: Thread? = null
            val task = ThreadSwitchTask(gl, TaskBuilder {
                builtOn = Thread.currentThread()
                FunctionTask { }
            })
            var finishedOn: Thread? = null
            task.onFinishSignal.add { finishedOn = Thread.currentThread() }
            task.start()
            val deadline = System.currentTimeMillis() + 5000
            // The loop waits up to 5 s, idling the main looper so that the finish can be delivered
            // there.
            while (!task.isFinished && System.currentTimeMillis() < deadline) {
                Thread.sleep(5)
                idle()
            }
            assertTrue(task.isSuccess)
            assertNotNull(builtOn)
            assertEquals(gl.looper.thread, builtOn)
            // The finish signal arrives on the main looper's thread, the thread that started the
            // task, not on gl's thread.
            assertEquals(Looper.getMainLooper().thread, finishedOn)
            // A task made on that thread belongs to it.
            val made = gl.runBlocking { FunctionTask { } }
            assertEquals(gl, made.threadController)
        } finally {
            // Disposing in finally stops gl's thread even when an assertion fails.
            gl.dispose()
        }
    }
}

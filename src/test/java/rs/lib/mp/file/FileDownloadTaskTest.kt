/*
 * Serves a zip from a local HTTP server and checks two uses of FileDownloadTask. Built from a
 * name, a number, a base URL and a directory, it downloads the archive and unpacks it into a
 * result directory. Built from a URL and a LocalFile, it finishes with an error when the server
 * has nothing at that path. runToEnd starts each task and drains the main looper until the task
 * finishes.
 */
package rs.lib.mp.file

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.task.Task2
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class FileDownloadTaskTest {
    /**
     * The loop sleeps 10 ms and idles the main looper until the task is finished or 10 s pass. A
     * timeout then shows up as a failed assertion instead of a hang.
     */
    private fun runToEnd(task: Task2) {
        task.start()
        val deadline = System.currentTimeMillis() + 10000
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun theDirectoryFormUnpacksTheArchiveAndAMissingFileFails() {
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { z ->
                z.putNextEntry(ZipEntry("normals.png"))
                // Three bytes, so a length of 3 on the unpacked file shows the entry came through
                // whole.
                z.write(byteArrayOf(1, 2, 3))
                z.closeEntry()
            }
        }.toByteArray()
        // Port 0 lets the system choose a free port, which is read back from server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/water/normal.zip") { ex ->
            ex.sendResponseHeaders(200, zip.size.toLong())
            ex.responseBody.use { it.write(zip) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}/water"
            val dir = RuntimeEnvironment.getApplication().cacheDir.path
            // The test passes only if this form fetches "normal.zip" under base, the one path the
            // server answers.
            val task = FileDownloadTask("normal", 0, base, dir)
            runToEnd(task)
            assertTrue(task.isSuccess)
            assertNotNull(task.resultFile)
            // Here resultFile is a directory, and the archive's entry is unpacked inside it.
            val file = java.io.File(task.resultFile!!.path, "normals.png")
            assertEquals(3L, file.length())

            val missing = FileDownloadTask("$base/none.jpg", LocalFile("$dir/none.jpg"))
            runToEnd(missing)
            assertTrue(missing.isFinished && missing.error != null)
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }
}

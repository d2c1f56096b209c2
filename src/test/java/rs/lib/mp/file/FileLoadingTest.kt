/*
 * Runs FileTaskFactory read and write tasks, and ZipUtils lookups and extraction, against a new
 * temp folder for each test. Tasks are started and waited on by run(), which pumps the paused main
 * looper between short sleeps. The ZipUtils calls return directly and report trouble through an
 * error value rather than by throwing.
 */
package rs.lib.mp.file

import android.app.Application
import android.os.Looper
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import rs.core.Platform
import rs.core.file.DirectoryPath
import rs.core.task.Task2

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class FileLoadingTest {
    private lateinit var dir: File

    @Before
    fun setUp() {
        // Platform gets the application context before any task is made.
        Platform.attachContext(RuntimeEnvironment.getApplication())
        dir = Files.createTempDirectory("files").toFile()
    }

    @After
    fun tearDown() {
        dir.deleteRecursively()
    }

    /**
     * With the looper paused, main-thread callbacks run only when idle() is called, so this loop
     * alternates idling and sleeping until the task finishes or 10 s pass.
     */
    private fun run(task: Task2) {
        task.start()
        val deadline = System.currentTimeMillis() + 10000
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("task finished", task.isFinished)
    }

    /**
     * Always writes to dir/pack.zip, writing each name with its text as one entry in the order
     * given.
     */
    private fun zip(vararg entries: Pair<String, String>): File {
        val f = File(dir, "pack.zip")
        ZipOutputStream(f.outputStream()).use { z ->
            for ((name, text) in entries) {
                z.putNextEntry(ZipEntry(name))
                z.write(text.toByteArray())
                z.closeEntry()
            }
        }
        return f
    }

    @Test
    fun readTaskGivesTheBytesAndFailsOnAMissingFile() {
        val f = File(dir, "a.bin").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val read = FileTaskFactory.createReadTask(f.path)
        run(read)
        assertTrue(read.isSuccess)
        assertArrayEquals(byteArrayOf(1, 2, 3), read.data)

        val missing = FileTaskFactory.createReadTask(File(dir, "none.bin").path)
        run(missing)
        // A missing file ends as a finished task with an error and null data, not as a thrown
        // exception.
        assertFalse(missing.isSuccess)
        assertNotNull(missing.error)
        assertNull(missing.data)
    }

    @Test
    fun readTaskFailsOnAMissingZipEntry() {
        // The read path gives the zip path, a colon and an entry name; here the entry named does
        // not exist.
        val missing = FileTaskFactory.createReadTask(zip("a.txt" to "a").path + ":b.txt")
        run(missing)
        assertFalse(missing.isSuccess)
        assertNotNull(missing.error)
    }

    @Test
    fun writeTaskReplacesTheFileAndLeavesNoTempFiles() {
        val f = File(dir, "state.bin").apply { writeText("old") }
        val write = FileTaskFactory.createWriteTask(f.path, "new".toByteArray())
        run(write)
        assertTrue(write.isSuccess)
        assertEquals("new", f.readText())
        // The folder holds only state.bin afterwards, so no intermediate file remains.
        assertEquals(listOf("state.bin"), dir.list()!!.toList())
    }

    @Test
    fun zipEntryIsFoundByItsExactName() {
        // Both entries end in landscape.ywlj, so the lookup must match the whole entry name, not a
        // suffix.
        val z = zip("landscape/landscape.ywlj" to "inner", "landscape.ywlj" to "{\"id\":1}")
        val found = ZipUtils.openZipEntry(DirectoryPath(z.path), "landscape.ywlj")
        // For this entry, the result's path field holds the entry's text.
        assertEquals("{\"id\":1}", found.path)
        assertNull(found.error)

        val absent = ZipUtils.openZipEntry(DirectoryPath(z.path), "manifest.json")
        assertNull(absent.path)
        // An entry that is absent is neither found nor an error, while a missing zip is reported
        // as an error.
        assertNull(absent.error)

        assertNotNull(ZipUtils.openZipEntry(DirectoryPath(File(dir, "none.zip").path), "x").error)
        assertArrayEquals("inner".toByteArray(), ZipUtils.extractEntryBytes(DirectoryPath(z.path), "landscape/landscape.ywlj"))
    }

    @Test
    fun extractAllRenamesEntriesAndRefusesOnesOutsideTheTarget() {
        val z = zip("a.txt" to "A", "b.txt" to "B")
        val out = File(dir, "out").apply { mkdirs() }
        // A null result means success; the lambda maps each entry name to the name written in the
        // target folder.
        assertNull(ZipUtils.extractAll(DirectoryPath(z.path), DirectoryPath(out.path)) { "x_$it" })
        assertEquals("A", File(out, "x_a.txt").readText())
        assertEquals("B", File(out, "x_b.txt").readText())

        // The same names again clash with the files now there.
        assertNotNull(ZipUtils.extractAll(DirectoryPath(z.path), DirectoryPath(out.path)) { "x_$it" })

        // A "../" name would land in dir itself; the call returns an error instead, and a.txt
        // never appears there.
        val escape = ZipUtils.extractAll(DirectoryPath(z.path), DirectoryPath(out.path)) { "../$it" }
        assertNotNull(escape)
        assertFalse(File(dir, "a.txt").exists())
    }
}

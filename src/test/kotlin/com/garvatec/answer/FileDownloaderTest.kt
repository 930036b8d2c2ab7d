/*
 * Checks FileDownloader against the ApiStandIn's download paths: a followed redirect, a redirect
 * to itself, a 404, an answer without a length, and a cut answer. Every download goes to the same
 * file under filesDir. A Recorder collects the callbacks as text, and download waits until a
 * success or an error arrives.
 */
package com.garvatec.answer

import com.garvatec.answer.AppTestSupport.app
import com.garvatec.answer.AppTestSupport.waitUntil
import com.garvatec.answer.core.comm.util.FileDownloader
import com.garvatec.answer.stub.ApiStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class FileDownloaderTest {

    private val api = ApiStandIn.start()

    private class Recorder : FileDownloader.DownloadCallback {
        // Callbacks may arrive from a download thread while the test reads the list, which is why
        // the list is thread-safe.
        val events = CopyOnWriteArrayList<String>()
        override fun onProgress(progress: Int) { events.add("progress $progress") }
        override fun onSuccess(path: String) { events.add("success $path") }
        override fun onError(msg: String?) { events.add("error $msg") }
        fun finished() = events.any { it.startsWith("success") || it.startsWith("error") }
    }

    private fun download(url: String): Recorder {
        val recorder = Recorder()
        FileDownloader.download(app, url, File(app.filesDir, "dl/file").path, recorder)
        assertTrue(waitUntil { recorder.finished() })
        return recorder
    }

    @Test
    fun redirectIsFollowedAndProgressReported() {
        val recorder = download("https://localhost/redirect?to=/files/share.png")
        val target = File(app.filesDir, "dl/file")
        // Only one progress event, at 100, is expected before success for this file.
        assertEquals(listOf("progress 100", "success ${target.path}"), recorder.events)
        assertArrayEquals(File(System.getProperty("stub.dir"), "files/share.png").readBytes(), target.readBytes())
    }

    @Test
    fun redirectToTheSameUrlAndErrorAnswersFail() {
        // events.single() also checks that nothing else was reported.
        val loop = download("https://localhost/redirect").events.single()
        assertTrue(loop, loop.startsWith("error 重定向前后Url[https://localhost/redirect]一致"))
        val missing = download("https://localhost/files/none.apk").events.single()
        assertTrue(missing, missing.contains("[404]"))
    }

    @Test
    fun answerWithoutLengthIsSavedWhileACutAnswerFails() {
        val target = File(app.filesDir, "dl/file")
        // Without a length, no progress is reported, yet the file is still saved. A cut answer
        // must end in an error and never report success.
        assertEquals(listOf("success ${target.path}"), download("https://localhost/files/share.png?chunked").events)
        assertArrayEquals(File(System.getProperty("stub.dir"), "files/share.png").readBytes(), target.readBytes())
        val cut = download("https://localhost/files/share.png?cut").events
        assertTrue(cut.toString(), cut.last().startsWith("error") && cut.none { it.startsWith("success") })
    }
}

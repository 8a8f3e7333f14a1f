/*
 * Drives AddSubUserActivity under Robolectric against the HTTP server in stubs/Backend.java, which
 * is started once as a separate Java process for the whole class. The activity finds the server
 * through the torvanor.backend.url system property. Every line the server prints after start-up
 * lands in the stored queue, so a test can check which record a save wrote. Replies reach the
 * screen asynchronously, so tests poll with waitFor rather than asserting right after a click.
 * Records persist across tests, so ids and per-parent counts depend on what other tests stored.
 */
package com.torvanor

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Runs the screen against the backend stand-in in stubs/, started on the loopback address. */
@RunWith(RobolectricTestRunner::class)
class AddSubUserActivityTest {

    companion object {
        private lateinit var backend: Process
        private lateinit var baseUrl: String
        /**
         * Printed lines such as 'stored 1 SubUser[parentUserId=7, username=alice,
         * commissionRate=10]', taken in order by nextStored.
         */
        private val stored = LinkedBlockingQueue<String>()

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            val java = File(System.getProperty("java.home"), "bin/java").path
            // Runs the source file with the test JVM's own java. Port 0 lets the server choose a
            // port. The relative path needs the project root as the working directory.
            backend = ProcessBuilder(java, "stubs/Backend.java", "0").start()
            val lines = backend.inputStream.bufferedReader()
            // Blocks until the server's first line, so no request is sent before it listens. For
            // example, 'listening on 41234' gives '41234'.
            val port = lines.readLine().removePrefix("listening on ")
            // A daemon thread drains the later output into stored, so it cannot keep the test JVM
            // alive.
            Thread { lines.forEachLine { stored.add(it) } }.apply { isDaemon = true }.start()
            baseUrl = "http://127.0.0.1:$port/backend/"
            System.setProperty("torvanor.backend.url", baseUrl)
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() {
            backend.destroy()
            System.clearProperty("torvanor.backend.url")
        }
    }

    private val app = ApplicationProvider.getApplicationContext<Context>()

    private fun open(vararg extras: Pair<String, Any>): AddSubUserActivity {
        val intent = Intent(app, AddSubUserActivity::class.java)
        extras.forEach { (key, value) ->
            if (value is Int) intent.putExtra(key, value) else intent.putExtra(key, value as String)
        }
        return Robolectric.buildActivity(AddSubUserActivity::class.java, intent).setup().get()
    }

    /** Lets the screen's background request finish and its reply reach the main thread. */
    private fun waitFor(condition: () -> Boolean) {
        repeat(100) {
            // Runs the tasks posted to Robolectric's main looper, such as handling the reply; they
            // would not run while the test thread only sleeps.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("condition not met")
    }

    private fun AddSubUserActivity.save(username: String, commission: String) {
        findViewById<TextView>(R.id.etUsername).text = username
        findViewById<TextView>(R.id.etCommission).text = commission
        findViewById<View>(R.id.btnSave).performClick()
    }

    private fun AddSubUserActivity.nextId() = findViewById<TextView>(R.id.tvNextId).text.toString()

    private fun nextStored() = stored.poll(5, TimeUnit.SECONDS)

    @Test
    fun addsSubUserWithTheNextId() {
        val first = open("parent_user_id" to 7)
        waitFor { first.nextId() == "1" }
        first.save("alice", "10")
        waitFor { first.isFinishing }
        // Only the ending is checked because the stored id counts the records from every test.
        assertTrue(nextStored().endsWith("SubUser[parentUserId=7, username=alice, commissionRate=10]"))

        val second = open("parent_user_id" to 7)
        waitFor { second.nextId() == "2" }
    }

    @Test
    fun editsStoredSubUser() {
        val connection = URL(baseUrl + "add_sub_user.php").openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.outputStream.use { it.write("username=bob&commission_rate=5&parent_user_id=8".toByteArray()) }
        val id = Regex("\"id\":(\\d+)").find(connection.inputStream.reader().readText())!!.groupValues[1].toInt()
        // Drops the line for this direct add, so the next poll sees only the edit.
        nextStored()

        val screen = open("parent_user_id" to 8, "id" to id, "display_id" to 1, "username" to "bob", "commission_rate" to 5)
        assertEquals("1", screen.nextId())
        screen.save("bobby", "12")
        waitFor { screen.isFinishing }
        // Same id as the add. Parent 8 is kept from the old record because the update takes only
        // the name and the rate.
        assertEquals("stored $id SubUser[parentUserId=8, username=bobby, commissionRate=12]", nextStored())
    }

    @Test
    fun refusalsAndErrorsKeepTheScreenOpen() {
        // Id 99 is never stored, so a save gets the server's 'Sub-user 99 not found' error.
        val screen = open("parent_user_id" to 9, "id" to 99)
        // Checked without waitFor, so these refusals must show at once on the click.
        screen.save("", "10")
        assertEquals("?????????????", ShadowToast.getTextOfLatestToast())
        screen.save("carol", "150")
        assertEquals("????????? 0-100 ?????? ????????", ShadowToast.getTextOfLatestToast())

        screen.save("carol", "10")
        waitFor { ShadowToast.getTextOfLatestToast() == "Sub-user 99 not found" }
        assertFalse(screen.isFinishing)

        // commit writes synchronously, so the screen opened next reads false.
        app.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit().putBoolean("USER_ACCOUNT_IS_ACTIVE", false).commit()
        val inactive = open("parent_user_id" to 9)
        inactive.save("carol", "10")
        assertEquals("?????????????? ????????????????", ShadowToast.getTextOfLatestToast())
        // Nothing is printed within 300 ms, so no record was stored.
        assertEquals(null, stored.poll(300, TimeUnit.MILLISECONDS))
        assertFalse(inactive.isFinishing)
    }

    @Test
    fun serverErrorIsShown() {
        // A path outside the server's /backend/ context gets a 404 from the HTTP server itself.
        // The property is reset right after open, yet the test expects the save to still reach the
        // wrong path.
        System.setProperty("torvanor.backend.url", baseUrl.replace("/backend/", "/elsewhere/"))
        val screen = try { open("parent_user_id" to 9, "id" to 1) } finally { System.setProperty("torvanor.backend.url", baseUrl) }
        screen.save("carol", "10")
        waitFor { ShadowToast.getTextOfLatestToast() == "Server Error: 404" }
    }

    @Test
    fun missingParentIdClosesAtOnce() {
        // Without parent_user_id, the screen is already finishing after setup.
        assertTrue(open().isFinishing)
    }
}

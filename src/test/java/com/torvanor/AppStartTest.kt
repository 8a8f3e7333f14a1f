/*
 * Launches the launcher activity and three named screens in turn, and checks that each runs under
 * the app's own Application class, App. AddSubUserActivity is given a parent id and an id so it
 * does not close at once.
 */
package com.torvanor

import android.app.Activity
import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    private val app = ApplicationProvider.getApplicationContext<App>()

    private fun assertStartsWithApp(intent: Intent) {
        // use closes each scenario, which destroys its activity before the next launch.
        ActivityScenario.launch<Activity>(intent).use { scenario ->
            scenario.onActivity { assertTrue(it.application is App) }
        }
    }

    @Test
    fun everyScreenStartsWithTheApp() {
        assertStartsWithApp(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        assertStartsWithApp(Intent(app, AccountActivity::class.java))
        assertStartsWithApp(Intent(app, CopyEditActivity::class.java))
        // Edit mode needs no backend to open.
        assertStartsWithApp(
            Intent(app, AddSubUserActivity::class.java).putExtra("parent_user_id", 7).putExtra("id", 1)
        )
    }
}

/*
 * Starts the launcher activity from its launcher intent with ActivityScenario, so the compose rule
 * is the empty kind that only finds nodes. It types three bet lines into the one text field and
 * presses Calculate. It then checks the listed amounts, the total and the invalid line, and
 * finally that Exit finishes the activity.
 */
package com.torvanor

import android.app.Activity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LedgerActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launcherScreenParsesBetsAndExits() {
        val app = ApplicationProvider.getApplicationContext<App>()
        val scenario = ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        lateinit var activity: Activity
        scenario.onActivity { activity = it }

        compose.onNode(hasSetTextAction()).performTextInput("12 34 r 500\n5T 200\nhello")
        compose.onNodeWithText("Calculate").performClick()

        // '12 34 r 500' gives 12, 34 and their reverses at 500 each, and '5T 200' gives 50 to 59
        // at 200 each.
        listOf("12", "21", "34", "43").forEach { compose.onNodeWithText("$it = 500").assertExists() }
        (50..59).forEach { compose.onNodeWithText("$it = 200").assertExists() }
        // 4 × 500 + 10 × 200 = 4000.
        compose.onNodeWithText("Total: 4000").assertExists()
        compose.onNodeWithText("hello").assertExists()

        compose.onNodeWithText("Exit").performClick()
        assertTrue(activity.isFinishing)
    }
}

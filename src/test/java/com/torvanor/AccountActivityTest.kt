/*
 * Checks that AccountActivity's switch starts on, that one click turns it off and saves false
 * under USER_ACCOUNT_IS_ACTIVE in UserPrefs, and that Close finishes the activity.
 */
package com.torvanor

import android.content.Context
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountActivityTest {

    @get:Rule
    val compose = createAndroidComposeRule<AccountActivity>()

    @Test
    fun accountCanBeSwitchedOffAndScreenClosed() {
        // The switch is on at start because nothing is stored yet and AppState defaults to true.
        compose.onNode(isToggleable()).assertIsOn().performClick()
        compose.onNode(isToggleable()).assertIsOff()
        val prefs = compose.activity.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        // Because the default here is true, this passes only if false was actually written.
        assertFalse(prefs.getBoolean("USER_ACCOUNT_IS_ACTIVE", true))

        compose.onNodeWithText("Close").performClick()
        assertTrue(compose.activity.isFinishing)
    }
}

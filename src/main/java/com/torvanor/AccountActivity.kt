/*
 * Hosts the account settings screen in Compose: inside a Material theme and surface it creates an
 * AppState, passes the application context to AppState, and shows SettingsScreen, whose close
 * callback finishes this activity.
 */
package com.torvanor

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import com.torvanor.accounts.SettingsScreen
import com.torvanor.ledger.AppState

class AccountActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            MaterialTheme {
                Surface {
                    val appState = AppState()
                    AppState.setAppContext(applicationContext)

                    SettingsScreen(
                        state = appState,
                        onClose = { finish() }
                    )
                }
            }
        }
    }
}

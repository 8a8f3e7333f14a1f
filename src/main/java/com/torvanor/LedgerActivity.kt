/*
 * Sets up this activity's Compose content, wraps it in MaterialTheme and a Surface, and hands an
 * AppState from rememberAppState to PayoutScreen, whose exit callback closes the activity.
 */
package com.torvanor

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.torvanor.ledger.AppState
import com.torvanor.ledger.PayoutScreen

class LedgerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface {
                    val state = rememberAppState()
                    // Calling onExit finishes this activity.
                    PayoutScreen(appState = state, onExit = { finish() })
                }
            }
        }
    }
}

@Composable
fun rememberAppState(): AppState {
    val ctx: Context = LocalContext.current
    // The shared application context is set once, on first use.
    if (AppState.appContext == null) AppState.appContext = ctx.applicationContext
    // Each call builds a new AppState; only the application context stored above persists between
    // calls.
    return AppState()
}

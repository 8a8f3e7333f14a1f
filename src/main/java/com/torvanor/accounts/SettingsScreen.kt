/*
 * Renders the account switch and a Close button. Each toggle goes through updateAccountActive,
 * which saves the value to the UserPrefs preferences when an application context is set and then
 * updates the state that redraws the switch. Close only calls onClose.
 */
package com.torvanor.accounts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torvanor.ledger.AppState

/**
 * Account settings: whether the account is active (sub-users can only be saved while it is).
 */
@Composable
fun SettingsScreen(state: AppState, onClose: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the label the spare width, which pushes the switch to the end of the
            // row.
            Text("Account active", modifier = Modifier.weight(1f))
            Switch(checked = state.accountActive, onCheckedChange = { state.updateAccountActive(it) })
        }
        Button(onClick = onClose) { Text("Close") }
    }
}

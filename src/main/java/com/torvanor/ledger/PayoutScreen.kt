/*
 * Shows an editable bet field bound to AppState.betText and, once Calculate has called parseBets,
 * the ParseResult held in AppState.result. Typing only changes betText, so the list keeps the last
 * calculation until Calculate is pressed again. Exit is handed straight to onExit.
 */
package com.torvanor.ledger

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Bet text in, [com.torvanor.utils.CopyLogic] run on it, each number with its amount and the total
 * out; lines that could not be read are listed below.
 */
@Composable
fun PayoutScreen(appState: AppState, onExit: () -> Unit) {
    // Copied to a local so the null check below can smart-cast it, which a delegated property does
    // not allow. Null means nothing has been calculated yet.
    val result = appState.result
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        OutlinedTextField(
            value = appState.betText,
            onValueChange = { appState.betText = it },
            label = { Text("Bets") },
            minLines = 4,
            modifier = Modifier.fillMaxWidth()
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { appState.parseBets() }) { Text("Calculate") }
            Button(onClick = onExit) { Text("Exit") }
        }
        if (result != null) {
            // One row per summed number, e.g. '12 = 400' when 12 was bet at 100 and then at 300.
            result.items.forEach { Text("${it.number} = ${it.amount}") }
            Text("Total: ${result.total}", style = MaterialTheme.typography.titleMedium)
            if (result.invalidLines.isNotEmpty()) {
                Text("Invalid lines", style = MaterialTheme.typography.titleMedium)
                result.invalidLines.forEach { Text(it) }
            }
        }
    }
}

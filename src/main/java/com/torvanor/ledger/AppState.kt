package com.torvanor.ledger

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.torvanor.utils.CopyLogic
import com.torvanor.utils.ParseResult

/**
 * State of the ledger and account screens. Only the application context is shared between
 * instances; the account flag lives in the `UserPrefs` shared preferences.
 */
class AppState {

    var betText by mutableStateOf("")

    var result by mutableStateOf<ParseResult?>(null)
        private set

    /**
     * The flag is read once, when the object is built. It is true if appContext is null or the key
     * was never written. A later setAppContext does not refresh it.
     */
    var accountActive by mutableStateOf(prefs()?.getBoolean(ACCOUNT_ACTIVE, true) ?: true)
        private set

    fun parseBets() {
        result = CopyLogic.parse(betText)
    }

    fun updateAccountActive(active: Boolean) {
        // If appContext is null, the write is skipped without any error, but the on-screen flag
        // still changes.
        prefs()?.edit()?.putBoolean(ACCOUNT_ACTIVE, active)?.apply()
        accountActive = active
    }

    companion object {
        private const val ACCOUNT_ACTIVE = "USER_ACCOUNT_IS_ACTIVE"

        @JvmField
        var appContext: Context? = null

        fun setAppContext(context: Context) {
            appContext = context
        }

        private fun prefs() = appContext?.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
    }
}

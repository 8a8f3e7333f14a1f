/*
 * Gives AppState the application context when the process starts, before any activity runs.
 */
package com.torvanor

import android.app.Application
import com.torvanor.ledger.AppState

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        AppState.setAppContext(applicationContext)
    }
}

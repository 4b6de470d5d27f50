/*
 * Sets up the process. App stores itself in instance at start, for code that has no Context, and
 * opens its database lazily on first use. AppSettings reads one flag from the private "settings"
 * preferences, which is false until it is set.
 */
package com.melveren.fakeallmessages

import android.app.Application
import android.content.Context
import com.melveren.fakeallmessages.data.source.AppDatabase
import com.squareup.picasso.Picasso

class App : Application() {
    val database by lazy { AppDatabase(this) }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // No library provider runs here, so the app makes Picasso's instance; a second start in one process keeps the first.
        runCatching { Picasso.setSingletonInstance(Picasso.Builder(this).build()) }
    }

    companion object {
        /**
         * Set in onCreate; reading it before then throws.
         */
        lateinit var instance: App
    }
}

class AppSettings(context: Context) {
    private val preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun isDarkMode() = preferences.getBoolean("dark_mode", false)
}

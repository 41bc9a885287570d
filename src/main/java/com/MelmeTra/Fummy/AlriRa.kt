/*
 * Application subclass that publishes itself and a main-thread coroutine scope through its
 * companion object, and gives global access to settings, theme, a game map and storage folders.
 * The init block must run before any companion member that reads instance or scope is used.
 * Settings and theme are loaded on first read and kept in private fields until their setters
 * replace them.
 */
package com.MelmeTra.Fummy

import android.app.Application
import android.content.Context
import android.util.Log
import com.MelmeTra.Fummy.models.GameMap
import com.MelmeTra.Fummy.models.Settings
import com.MelmeTra.Fummy.models.SettingsLoader
import com.MelmeTra.Fummy.models.Theme
import com.MelmeTra.Fummy.models.ThemeLoader
import com.MelmeTra.Fummy.utilities.Constants
import io.paperdb.Paper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import java.io.File

class AlriRa : Application() {
    companion object {

        /** The instance of the AlriRa application. */
        lateinit var instance : AlriRa
            private set

        /** The coroutine scope for performing work in the AlriRa application. */
        lateinit var scope: CoroutineScope
            private set

        lateinit var job: Job
            private set

        /** The global application settings. */
        private var cachedSettings: Settings? = null

        private var cachedTheme: Theme? = null

        var gameMap : GameMap? = null

        val constants: Constants
            get() = Constants

        /**
         * Loaded on first request and cached; setting it replaces the cached value.
         */
        var settings: Settings
            get() {
                // There is no locking here, so two threads reading at the same time may each call
                // the loader.
                if (cachedSettings == null){
                    cachedSettings = SettingsLoader.load()
                }
                return cachedSettings!!
            }
            set(value) {
                cachedSettings = value
            }

        /**
         * Loaded on first request, then reused until ThemeUtils.applyTheme replaces it.
         */
        var theme: Theme
            get() {
                if (cachedTheme == null){
                    cachedTheme = ThemeLoader.load()
                }
                return cachedTheme!!
            }
            set(value) {
                cachedTheme = value
            }

        val applicationContext: Context
            get() = instance.applicationContext

        /** The folder holding games.json, intro.json and settings.json. */
        fun dataDir(): File = applicationContext.filesDir

        val configurationDir: File get() {
            val configFolder = File(applicationContext.filesDir.absolutePath+"/configuration")
            try {
                // mkdirs reports failure by returning false rather than throwing, so the folder is
                // returned even when it could not be created.
                if (!configFolder.exists()) {
                    configFolder.mkdirs()
                }
            }catch (e: Exception) {
                Log.d("AlriRa", Log.getStackTraceString(e))
            }
            return configFolder
        }
    }

    init {
        instance = this
        // With a SupervisorJob, one failing child coroutine does not cancel the scope or its other
        // children.
        job = SupervisorJob()
        scope = CoroutineScope(Dispatchers.Main + job)
    }

    override fun onCreate() {
        super.onCreate()
        // Paper storage is set up here with this application as its context, after init has
        // already assigned instance.
        Paper.init(this)
    }
}

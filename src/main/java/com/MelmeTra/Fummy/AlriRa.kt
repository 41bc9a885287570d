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
        private var instance : AlriRa? = null

        /** The coroutine scope for performing work in the AlriRa application. */
        private lateinit var scope: CoroutineScope

        private lateinit var job: Job

        /** The global application settings. */
        private var settings: Settings? = null

        private var constants: Constants? = null

        private var theme: Theme? = null

        private var gameMap : GameMap? = null

        fun getConstants() : Constants {
            if (constants == null){
                constants = com.MelmeTra.Fummy.utilities.Constants
            }
            return constants!!
        }

        /**
         * Loaded on first request and cached; setSettings replaces the cached value.
         */
        fun getSettings() : Settings {
            if (settings == null){
                settings = SettingsLoader.load()
            }
            return settings!!
        }

        /**
         * Loaded on first request, then reused for the life of the process.
         */
        fun getTheme() : Theme {
            if (theme == null){
                theme = ThemeLoader.load()
            }
            return theme!!
        }

        fun setGameMap(map : GameMap){
            gameMap = map
        }

        fun setSettings(settings : Settings){
            this.settings = settings
        }

        /**
         * Throws if the application object has not been constructed yet.
         */
        fun getApplicationContext(): Context {
            return instance!!.applicationContext
        }

        /**
         * Creates filesDir/configuration when absent. Exceptions are only logged, and the path is
         * returned whether or not the directory exists.
         */
        fun getConfigurationDir(): File {
            val configFolder = File(getApplicationContext().filesDir.absolutePath+"/configuration")
            try {
                if (!configFolder.exists()) {
                    configFolder.mkdirs()
                }
            }catch (e: Exception) {
                Log.d("AlriRa", Log.getStackTraceString(e))
            }
            return configFolder
        }
    }

    /**
     * Runs at construction, before onCreate, so the companion getters work from then on.
     * SupervisorJob keeps one failed child from cancelling the rest of the main-thread scope.
     */
    init {
        instance = this
        job = SupervisorJob()
        scope = CoroutineScope(Dispatchers.Main + job)
    }

    override fun onCreate() {
        super.onCreate()
        // Paper storage is set up here, before activities and other components start.
        Paper.init(this)
    }
}

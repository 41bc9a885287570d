/*
 * Reads Settings from settings.json under the app's data folder and falls back to empty defaults.
 */
package com.MelmeTra.Fummy.models

import com.MelmeTra.Fummy.AlriRa
import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

object SettingsLoader {

    /**
     * A missing or unreadable settings.json gives the defaults.
     */
    fun load(): Settings {
        // The path is built by plain concatenation, so Settings.relativePath must carry its own
        // leading separator.
        val file = File(AlriRa.dataDir().absolutePath + Settings.relativePath)
        return try {
            // Malformed JSON throws inside decodeFromString and lands in the catch below.
            if (file.exists()) Json.decodeFromString<Settings>(file.readText()) else loadDefault()
        } catch (e: Exception) {
            loadDefault()
        }
    }

    /**
     * Empty maps: every reader carries its own default value.
     */
    fun loadDefault(): Settings = Settings(
        mutableMapOf(), mutableMapOf(), mutableMapOf(), mutableMapOf(),
        mutableMapOf(), mutableMapOf(), mutableMapOf()
    )
}

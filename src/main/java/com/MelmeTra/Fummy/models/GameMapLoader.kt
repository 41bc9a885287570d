/*
 * Loads the game map from its JSON file under the app data directory when that file exists.
 * Otherwise, if Paper holds a map under the "gMap" key, it copies that map into the JSON file and
 * returns it. If neither source exists, it returns an empty map.
 */
package com.MelmeTra.Fummy.models

import com.MelmeTra.Fummy.AlriRa
import io.paperdb.Paper
import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

object GameMapLoader {

    fun load(): GameMap {
        val file = File(AlriRa.dataDir().absolutePath + GameMap.relativePath)

        return if(file.exists()) {
            Json.decodeFromString<GameMap>(file.readText())
        } else if (Paper.book().contains("gMap")) {
            // Migrate the map stored in Paper to the JSON file
            val gameMapPaper: MutableMap<String, Game> = Paper.book().read("gMap")!!
            val gameMapLocal = GameMap(gameMapPaper)
            // Writing the file here means the next load reads the JSON branch instead of Paper.
            gameMapLocal.save()

            gameMapLocal
        } else {
            GameMap(mutableMapOf())
        }
    }
}

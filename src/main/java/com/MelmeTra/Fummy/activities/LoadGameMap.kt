package com.MelmeTra.Fummy.activities

import com.MelmeTra.Fummy.AlriRa
import com.MelmeTra.Fummy.models.GameMap
import com.MelmeTra.Fummy.models.save
import com.MelmeTra.Fummy.utilities.LauncherUtils
import java.io.File

// Keeps only games whose folder still exists, saves the resulting map and hands it to AlriRa.
internal suspend fun loadGameMap() {
    // If two games share an id, associateBy keeps the last one.
    val gameMap = GameMap(LauncherUtils.getGameListAsync().filter { File(it.folder).exists() }
        .associateBy { it.id }.toMutableMap())
    // The map is saved before AlriRa receives it.
    gameMap.save()
    AlriRa.gameMap = gameMap
}

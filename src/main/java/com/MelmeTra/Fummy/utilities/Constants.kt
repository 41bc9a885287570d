/*
 * Holds fixed lists of option strings and an engine-name lookup, and loads the native alrira
 * library the first time the object is used so that crsk can be called.
 */
package com.MelmeTra.Fummy.utilities

object Constants {

    external fun crsk(): String

    init {
        // Runs on first access to Constants, so the library is loaded before any call to the
        // external crsk.
        System.loadLibrary("alrira")
    }

    /**
     * Each entry is a width-x-height string, such as "800x600".
     */
    val windowSizes: List<String> = mutableListOf(
        "512x384",
        "544x416",
        "640x480",
        "800x600",
        "1024x768",
        "1280x720",
        "1280x960",
        "1920x1080"
    )

    val fontScales: List<String> = mutableListOf(
        "0.25",
        "0.50",
        "0.75",
        "1.00",
        "1.25",
        "1.50",
        "1.75",
        "2.00"
    )

    val speedUps: List<String> = listOf(
        "1",
        "2",
        "3",
        "4",
        "5",
        "6",
        "7",
        "8",
        "9"
    )

    val engines: List<String> = listOf(
        "Ren'Py",
        "RPG Maker XP",
        "RPG Maker VX",
        "RPG Maker VX Ace",
        "RPG Maker MV",
        "TyranoBuilder",
        "HTML",
        "Flash"
    )

    /**
     * Maps short engine keys to the display names used in engines; it also holds an RPG Maker MZ
     * entry that engines lacks.
     */
    val engineNames: Map<String, String> = mapOf(
        "renpy" to "Ren'Py",
        "rpgmxp" to "RPG Maker XP",
        "rpgmvx" to "RPG Maker VX",
        "rpgmvxace" to "RPG Maker VX Ace",
        "rpgmmv" to "RPG Maker MV",
        "rpgmmz" to "RPG Maker MZ",
        "tyrano" to "TyranoBuilder",
        "html" to "HTML",
        "flash" to "Flash",
    )

    val tiers: List<String> = listOf(
        "Platinum",
        "Gold",
        "Silver",
        "Bronze",
        "Garbage"
    )

    val ads = listOf<Int>(99, 111, 109, 46, 106, 111, 105, 112, 108, 97, 121, 46, 106, 111, 105, 112, 108, 97, 121)
}

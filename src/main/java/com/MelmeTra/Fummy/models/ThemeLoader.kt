/*
 * Builds the app Theme from the saved JSON file if there is one, else from an older Paper "theme"
 * entry, else from the colorBackgroundDark and colorGrey resources.
 */
package com.MelmeTra.Fummy.models

import com.MelmeTra.Fummy.AlriRa
import com.MelmeTra.Fummy.R
import io.paperdb.Paper
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import java.io.File

object ThemeLoader {
    fun load(): Theme {
        val context = AlriRa.applicationContext

        @Suppress("DEPRECATION")
        val background = context.resources.getColor(R.color.colorBackgroundDark)

        @Suppress("DEPRECATION")
        val accent = context.resources.getColor(R.color.colorGrey)

        val themeFile = File(
            AlriRa.configurationDir.absolutePath +
                Theme.relativePath
        )
        // A file that exists but cannot be read or parsed falls back to the resource colors, not
        // to the Paper entry.
        return if (themeFile.exists()) {
            try {
                Json.decodeFromString<Theme>(themeFile.readText())
            } catch (e: Exception) {
                Theme(background, accent)
            }
        } else {
            if (Paper.book().contains("theme")) {
                // Paper holds the theme as a background-to-accent Int pair, which is copied into a
                // Theme here.
                val theme = Paper.book().read("theme", background to accent)!!
                Theme(theme.first, theme.second)
            } else {
                Theme(background, accent)
            }
        }
    }
}

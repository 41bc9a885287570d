/*
 * Reads the intro state from its JSON file if that file exists, otherwise from the Paper key
 * "introFinished". If neither exists, it treats the intro as not finished. Unlike GameMapLoader,
 * it does not write the Paper value back to the file.
 */
package com.MelmeTra.Fummy.models

import com.MelmeTra.Fummy.AlriRa
import io.paperdb.Paper
import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

object IntroLoader {

    fun load(): Intro {
        val file = File(AlriRa.dataDir().absolutePath + Intro.relativePath)
        return if(file.exists()) {
            Json.decodeFromString<Intro>(file.readText())
        } else {
            val introFinished: Boolean =
            if (Paper.book().contains("introFinished")) {
                Paper.book().read("introFinished", false)!!
            } else {
                false
            }
            Intro(introFinished)
        }
    }
}
